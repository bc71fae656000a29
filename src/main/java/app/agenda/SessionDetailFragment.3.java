package app.agenda;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import androidx.loader.app.LoaderManager;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.agenda.AgendaRequestObject;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.EventState;
import com.melvovio.app.utils.NetworkUtils;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.network.AsyncInputOperations;
import com.melvovio.app.utils.network.ParcelableNameValuePair;
import com.melvovio.app.views.DialogUtils;
import com.melvovio.app.views.SessionDialog;
import com.melvovio.app79247924.R;
import database.RnrDbHelper;
import listeners.AdapterListener;
import loaders.LoaderObject;
import localization.LocalizedStrings;
import java.util.ArrayList;
import java.util.List;

public class SessionDetailFragment extends BaseFragment implements View.OnClickListener, LoaderManager.LoaderCallbacks<Object>, AdapterListener {

    View rootView;
    private boolean agendaView;
    private boolean isInAgenda;
    private ImageView agendaStar;
    private boolean isLoading;
    private int lastRequestCode;

    private void showRemoveAgendaDialog(final List<DataRow> rows, final boolean updateAsync, final String dialogText, final DataRow speaker) {
        SessionDialog.OnActionListener actionListener = new SessionDialog.OnActionListener() {
            @Override
            public void onAction(View view, SessionDialog dialog) {
                // The star is reset before any row is changed, so it already reads "add" while the
                // rows are updated.
                agendaStar.setImageDrawable(ViewUtils.tintDrawable(getHostActivity(), R.drawable.ic_star_empty, Color.parseColor("#d1d1d1")));
                agendaStar.setContentDescription(LocalizedStrings.getString("general_label_add_agenda"));
                for (DataRow row : rows) {
                    // Each row is marked as removed before it is passed on, so both update paths
                    // see the new state.
                    row.values.put("ismyagenda", "0");

                    if (updateAsync) {
                        onAgendaUpdated(row, speaker);
                    } else {
                        requestAgendaUpdate(row, speaker);
                    }

                    dialog.dismiss();
                }
            }
        };

        SessionDialog.OnNegativeActionListener negativeActionListener = new SessionDialog.OnNegativeActionListener() {
            @Override
            public void onNegativeAction(View view, SessionDialog dialog) {
                // The loading state is cleared only on cancel; the confirm path leaves it to the
                // agenda update.
                if (dialog != null) {
                    dialog.dismiss();
                    hideLoadingBridge(SessionDetailFragment.this);
                }
            }
        };

        DialogUtils.showConfirmDialog(getHostActivity(), false, dialogText, "", LocalizedStrings.getString("general_alert_button_yes"),
                LocalizedStrings.getString("general_alert_button_no"), actionListener, negativeActionListener);
    }

    private void loadAgendaItems(boolean showLoading, int method) {

        if (showLoading) {
            showLoadingState();
        }

        // When offline nothing is requested, and a loading state shown above is left as it is.
        if (NetworkUtils.isNetworkAvailable(getHostActivity())) {

            List<ParcelableNameValuePair> credentials = new ArrayList<>();
            credentials.add(new ParcelableNameValuePair("eventid", EventState.getCurrentEvent().getId()));

            AgendaRequestObject obj = new AgendaRequestObject(credentials, false);
            // The method code doubles as the loader id, so each method has its own loader.
            AsyncInputOperations<AgendaRequestObject> operations = new AsyncInputOperations<>(method, obj);

            Bundle b = new Bundle();
            b.putParcelable("agendaRequestObject", operations);

            // An existing loader is restarted so it picks up the new bundle, because initLoader
            // would keep the old arguments. forceLoad starts the request even if the loader
            // already holds data.
            LoaderObject loader = (LoaderObject) getHostActivity().getSupportLoaderManager().getLoader(method);
            if (loader != null) {
                getHostActivity().getSupportLoaderManager().restartLoader(method, b, this).forceLoad();
            } else {
                getHostActivity().getSupportLoaderManager().initLoader(method, b, this).forceLoad();
            }

        }
    }

    /**
     * The same code and intent go to both the host activity and the fragment result, so a listener
     * on either side reads identical extras.
     */
    private void finishWithResult(boolean boolRefreshData) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("AGENDA_KEY_REFRESH_DATA", boolRefreshData);
        // Reports the agenda membership as it stands when this is called.
        returnIntent.putExtra("AGENDA_KEY_STATUS", isInAgenda);
        getHostActivity().setResult(6989, returnIntent);

        setFragmentResult(6989, returnIntent);
    }

    /**
     * "1" shows the rating row and "2" shows the review row. Any other value leaves the views
     * unchanged.
     */
    private void updateRatingAndReviewViews(String reviewandratingm4session, DataRow itemData) {


        if ("1".equals(reviewandratingm4session)) {
            rootView.findViewById(R.id.view_review_rating).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.view_review).setVisibility(View.GONE);
            rootView.findViewById(R.id.view_review_agenda).setVisibility(View.GONE);

            rootView.findViewById(R.id.view_rating).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.view_rating).setOnClickListener(this);
            // The row data travels as the view tag, so the click handler can read it.
            rootView.findViewById(R.id.view_rating).setTag(itemData);
            rootView.findViewById(R.id.view_rating_separator_top).setBackgroundColor(Color.parseColor("#f4f6f8"));

            final RatingBar rb_speaker = (RatingBar) rootView.findViewById(R.id.rb_speaker);

            String dynamicColor = "#7F";

            //change rating bar colors according to textcolor
            LayerDrawable stars = (LayerDrawable) rb_speaker.getProgressDrawable();
            final int starsCount = stars.getNumberOfLayers();

            int textColor = LocalizedStrings.getColor("textcolor");
            String hexTextColor = Integer.toHexString(textColor);
            // Dropping the first two hex digits strips the alpha byte, and the "#7F" prefix
            // replaces it with half alpha. For example, 0xFF333333 gives "ff333333", then
            // "333333", then "#7F333333". This assumes the alpha byte is at least 0x10 so the hex
            // string has eight digits.
            dynamicColor += hexTextColor.substring(2);

            int dynamicColorInt = Color.parseColor(dynamicColor);

            for (int i = 0; i < starsCount; i++) {

                // RatingBar's progress drawable layers are background (0), secondary progress (1)
                // and progress (2). Filled stars take the action color, secondary progress is
                // hidden, and the background gets the half-alpha text color.
                if (i == 2) {
                    int color = LocalizedStrings.getColor("actionImageOverlayColor");
                    final Drawable layerDrawable = stars.getDrawable(i);
                    layerDrawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);

                } else if (i == 1) {
                    final Drawable layerDrawable = stars.getDrawable(i);
                    layerDrawable.setColorFilter(Color.TRANSPARENT, PorterDuff.Mode.SRC_IN);

                } else {

                    final Drawable layerDrawable = stars.getDrawable(i);
                    layerDrawable.setColorFilter(dynamicColorInt, PorterDuff.Mode.SRC_ATOP);
                }
            }

            final TextView tv_rating_value = (TextView) rootView.findViewById(R.id.tv_rating_value);
            tv_rating_value.setTextColor(textColor);

            final TextView tv_rating_description = (TextView) rootView.findViewById(R.id.tv_rating_description);
            tv_rating_description.setTextColor(dynamicColorInt);

            rootView.findViewById(R.id.image_view_arrow).setVisibility(View.GONE);


            // When the setting is absent, event-wide ratings count as shown.
            boolean isEventTimeRatingConfigured = RnrDbHelper.getRatingAndReviewSettings("ratingsnreviewssettings", "eventid",
                    EventState.getCurrentEvent().getId()).getString("showratings", "1").equals("1");


            // A null itemData, an empty value, "0" or "0.0" all mean no rating, which falls
            // through to the reset branch below.
            String averageRating = itemData != null ? itemData.getString("averagerating", "0.0") : "";
            if (!StringUtils.isEmpty(averageRating) && !("0.0".equals(averageRating) || "0".equals(averageRating))) {


                String currentDeviceForSession = itemData != null ? itemData.getString("deviceid", "") : "";
                String ownRating = itemData != null ? itemData.getString("ownrating", "") : "";
                String numberOfRates = itemData != null ? itemData.getString("numberofrates", "") : "";

                String description = "";

                // A nonzero own rating wins. Without one, an empty deviceid means "not rated yet".
                // Otherwise only the rating count is shown, and only when event ratings are on; if
                // not, the description stays empty.
                if (!StringUtils.isEmpty(ownRating) && !("0.0".equals(ownRating) || "0".equals(ownRating))) {

                    if (isEventTimeRatingConfigured) {

                        description = String.format(LocalizedStrings.getString("session_action_label_rate_you_rated_android"), numberOfRates, ownRating);
                    } else {

                        description = String.format(LocalizedStrings.getString("rating_label_you_rated_android"), ownRating);
                    }
                } else {

                    if (StringUtils.isEmpty(currentDeviceForSession)) {
                        if (isEventTimeRatingConfigured) {

                            description = String.format(LocalizedStrings.getString("session_action_label_rate_not_rated_yet_android"), numberOfRates);
                        } else {


                            description = LocalizedStrings.getString("rating_lable_you_not_rated_yet");
                        }
                    } else {
                        if (isEventTimeRatingConfigured) {

                            description = String.format(LocalizedStrings.getString("rating_label_ratings_android"), numberOfRates);
                        }
                    }
                }

                // An unparsable average leaves the bar at zero stars, while the text below still
                // shows the raw string.
                float averageRatingFloat = 0.0f;
                try {
                    averageRatingFloat = Float.valueOf(averageRating);
                } catch (NumberFormatException nfe) {
                }

                if (isEventTimeRatingConfigured) {
                    rb_speaker.setRating(averageRatingFloat);

                    tv_rating_value.setVisibility(View.VISIBLE);
                    tv_rating_value.setText(averageRating);

                } else {

                    // Own rating
                    averageRating = ownRating;
                    rb_speaker.setRating(Float.parseFloat(averageRating));
                    tv_rating_value.setVisibility(View.VISIBLE);
                    tv_rating_value.setText(averageRating);

                }
                tv_rating_description.setText(description);
            } else {

                // Reset rating bar
                rb_speaker.setRating(0);
                if (isEventTimeRatingConfigured) {

                    tv_rating_description.setText(LocalizedStrings.getString("session_label_no_rating_yet"));
                } else {

                    tv_rating_description.setText(LocalizedStrings.getString("rating_lable_you_not_rated_yet"));
                }
            }
        } else if ("2".equals(reviewandratingm4session)) {
            rootView.findViewById(R.id.view_review_rating).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.view_rating_separator_top).setBackgroundColor(Color.parseColor("#f4f6f8"));
            rootView.findViewById(R.id.view_rating).setVisibility(View.GONE);

            int reviewColor = LocalizedStrings.getColor("actionImageOverlayColor");

            View labelView = null, imageEditView = null;
            TextView labelView2 = null;

            // Only one of the two review rows is visible: the agenda variant or the navigation
            // variant, chosen by agendaView.
            if (agendaView) {
                rootView.findViewById(R.id.view_review).setVisibility(View.GONE);

                labelView = rootView.findViewById(R.id.view_review_agenda);
                labelView2 = (TextView) rootView.findViewById(R.id.tv_review_agenda);
                imageEditView = rootView.findViewById(R.id.iv_edit_agenda);

                ((ImageView) imageEditView).setImageDrawable(ViewUtils.tintDrawable(
                        getContext(),
                        R.drawable.icon_notes_agenda
                        , reviewColor));

            } else {
                rootView.findViewById(R.id.view_review_agenda).setVisibility(View.GONE);

                labelView = rootView.findViewById(R.id.view_review);
                labelView2 = (TextView) rootView.findViewById(R.id.tv_review);
                imageEditView = rootView.findViewById(R.id.iv_edit);

                ((ImageView) imageEditView).setImageDrawable(ViewUtils.tintDrawable(
                        getContext(),
                        R.drawable.icon_notes_nav
                        , reviewColor));
            }

            labelView.setVisibility(View.VISIBLE);
            // The row data travels as the view tag, so the click handler can read it.
            labelView.setTag(itemData);
            labelView.setOnClickListener(this);

            labelView2.setTextColor(LocalizedStrings.getColor("textcolor"));
            labelView2.setText(LocalizedStrings.getString("rating_cell_label_review"));
        }
    }


}
