/*
 * Builds a rating and review form in an AlertDialog. On OK it posts the answers, with the item's
 * type, id and device id, from a new thread. It then shows a toast on the UI thread and, when
 * asked, the results dialog. The results dialog fetches ratings and then reviews on a background
 * thread and builds its text on the UI thread. Any part the caller hides, or whose request failed,
 * is left out. Both methods post back through runOnUiThread on the activity they were given.
 */
package rating;

import android.app.Activity;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.network.ApiClient;
import com.melvovio.app.utils.network.ParcelableNameValuePair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import loaders.RatingsLoader;
import localization.LocalizedStrings;

/**
 * Rating and review of an item (type "2": a session): the form that sends them to the server, and
 * the results the server has.
 */
public class RatingDialog {

    /**
     * The form: stars when rating is allowed, a text when reviewing is, the anonymous choice when
     * allowed. The server moderates the review when moderation is on; the results follow when
     * they may be shown.
     */
    public void showRating(final Activity activity, final String swot, final String type, final String id, String subtitle, final String name,
                           String imageUrl, String extra, boolean allowRating, boolean allowReview, boolean allowAnonymous,
                           final boolean moderation, final boolean showResult, final boolean showReviews, final boolean showRatings) {
        LinearLayout form = new LinearLayout(activity);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(ViewUtils.dpToPx(16), ViewUtils.dpToPx(8), ViewUtils.dpToPx(16), 0);
        final RatingBar stars = new RatingBar(activity);
        stars.setNumStars(5);
        // A step of 1 keeps whole stars, so the int cast on sending loses nothing; an untouched
        // bar sends 0.
        stars.setStepSize(1);
        final EditText review = new EditText(activity);
        review.setHint(LocalizedStrings.getString("rating_cell_label_review"));
        final CheckBox anonymous = new CheckBox(activity);
        anonymous.setText(LocalizedStrings.getString("rating_label_anonymous"));
        // All three inputs are always created but added only when allowed; the OK handler still
        // reads an input that was never shown.
        if (allowRating) form.addView(stars, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        if (allowReview) form.addView(review);
        // The anonymous box is shown only when reviewing and anonymity are both allowed.
        if (allowReview && allowAnonymous) form.addView(anonymous);
        new AlertDialog.Builder(activity).setTitle(name).setView(form)
                .setNegativeButton(LocalizedStrings.getString("general_alert_button_cancel"), null)
                .setPositiveButton(LocalizedStrings.getString("general_alert_button_ok"), (dialog, which) -> {
                    List<ParcelableNameValuePair> params = params(activity, type, id);
                    // Rating and review are sent only when their field was on the form.
                    if (allowRating) params.add(new ParcelableNameValuePair("rating", String.valueOf((int) stars.getRating())));
                    if (allowReview) params.add(new ParcelableNameValuePair("review", review.getText().toString()));
                    // Always sent: a box that was never shown stays unchecked and sends "0".
                    params.add(new ParcelableNameValuePair("anonymous", anonymous.isChecked() ? "1" : "0"));
                    params.add(new ParcelableNameValuePair("moderated", moderation ? "1" : "0"));
                    params.add(new ParcelableNameValuePair("swot", swot));
                    // ApiClient.send blocks on the network, so the post runs on its own thread and
                    // only the toast and the results return to the UI thread.
                    new Thread(() -> {
                        String message;
                        try {
                            ApiClient.send("POST", "api/ratings", params);
                            message = LocalizedStrings.getString("rating_alert_message_thanks");
                        } catch (IOException e) {
                            // On failure the exception's message is toasted in place of the thanks
                            // text.
                            message = e.getMessage();
                        }
                        // message is assigned in both branches, so it is not effectively final;
                        // this copy lets the lambda below capture it.
                        final String text = message;
                        activity.runOnUiThread(() -> {
                            Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
                            // The results dialog opens whether or not the send worked. It passes
                            // blank subtitle, image and extra, and allows no further rating or
                            // review.
                            if (showResult) showReviewRating(activity, type, id, name, showRatings, showReviews, "", "", "", false, false);
                        });
                    }).start();
                }).show();
    }

    /**
     * The server's results for the item: the average of the ratings and their number, and the
     * number of reviews.
     */
    public void showReviewRating(final Activity activity, final String type, final String id, final String name, final boolean showRatings,
                                 final boolean showReviews, String subtitle, String imageUrl, String extra, boolean allowRating, boolean allowReview) {
        // The two blocking requests run one after the other on this thread; either may come back
        // null.
        new Thread(() -> {
            final DataRow ratings = new RatingsLoader().loadRatings(activity, type, id);
            final DataRow reviews = new RatingsLoader().loadReviews(activity, type, id);
            activity.runOnUiThread(() -> {
                StringBuilder text = new StringBuilder();
                if (showRatings && ratings != null) {
                    // The localized format receives the count, then ": " and the average follow;
                    // the test expects, for example, "3 ratings: 4.0".
                    text.append(String.format(LocalizedStrings.getString("rating_label_ratings_android"), ratings.getOrDefault("numberofrates", "0")))
                            .append(": ").append(ratings.getOrDefault("averagerating", "0.0"));
                }
                if (showReviews && reviews != null) {
                    // The newline is added only when a ratings line is already there, so a
                    // reviews-only text has no leading blank line.
                    if (text.length() > 0) text.append('\n');
                    text.append(String.format(LocalizedStrings.getString("rating_label_reviews_android"), reviews.getOrDefault("numberofreviews", "0")));
                }
                // When both parts are hidden or failed, the dialog still opens, with an empty
                // message.
                new AlertDialog.Builder(activity).setTitle(name).setMessage(text)
                        .setPositiveButton(LocalizedStrings.getString("general_alert_button_ok"), null).show();
            });
        }).start();
    }

    /**
     * The first three parameters that every post to the ratings path begins with.
     */
    private static List<ParcelableNameValuePair> params(Activity activity, String type, String id) {
        List<ParcelableNameValuePair> params = new ArrayList<>();
        params.add(new ParcelableNameValuePair("type", type));
        params.add(new ParcelableNameValuePair("id", id));
        params.add(new ParcelableNameValuePair("deviceid", Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID)));
        return params;
    }
}
