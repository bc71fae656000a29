/*
 * Robolectric tests of the session detail screen against a local EventServer seeded from a JSON
 * file. server_url points at that server, and rows are inserted straight into the local database.
 * Each test opens TCActivity on SessionDetailFragment for a session id, clicks its views, then
 * checks tags, visibility, dialogs, toasts, local rows and the server's lists. Server requests
 * finish on other threads, so tests poll with await, which also runs the main looper so their UI
 * updates are delivered.
 */
package app.agenda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.views.Cell;
import com.melvovio.app79247924.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import database.Database;
import session.UserSession;
import stubs.EventServer;

/** Registration, meeting answers and the rating row of the session detail, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SessionActionsTest {

    /**
     * A fresh server per test, stopped in tearDown; its lists are the server-side state that tests
     * read and edit.
     */
    private EventServer server;
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // The server's baseUrl becomes the app's server_url below, so every request the screen
        // makes reaches it.
        server = new EventServer(0, "stubs/seed.json").start();
        // commit writes synchronously, so these settings are in place before the first activity
        // opens.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("server_url", server.baseUrl())
                .putString("agenda_local", "1").commit();
        // Signs in registrant r5 with attendee id 5; the persprog rows below use attendee 5 for
        // this user.
        UserSession.preferences(app).edit().putString("id", "r5").putString("attendeeid", "5").commit();
        // d-5 is the device id that rating requests send as deviceid and that the own-rating cases
        // match.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "d-5");
        // Session 7 requires registration, has capacity 100 and allows rating only. Session 8 has
        // capacity 2 and allows review only. Sessions 20 and 21 are meetings. In meeting 20 this
        // user's answer is awaiting, attendee 21 has confirmed and attendee 22 declined. Meeting
        // 21 has only attendee 21.
        sql("INSERT INTO events VALUES ('1', 'Expo', 'Europe/Brussels')",
                "INSERT INTO sessions (id, eventid, parentid, name, date, starttime, endtime, registrationrequired, maximumcapacity,"
                        + " allowSessionRating, allowsessionreview) VALUES ('7', '1', '0', 'Keynote', '12/03/2025', '09:00', '10:30', '1', '100', '1', '0'),"
                        + " ('8', '1', '0', 'Workshop', '12/03/2025', '11:00', '12:00', '1', '2', '0', '1')",
                "INSERT INTO sessions (id, eventid, parentid, name, date, meeting) VALUES ('20', '1', '0', 'Planning', '12/03/2025', '1'),"
                        + " ('21', '1', '0', 'One to one', '12/03/2025', '1')",
                "INSERT INTO attendees VALUES ('5', '1', 'Ann', 'Lee'), ('21', '1', 'Bo', 'Kim'), ('22', '1', 'Cy', 'Doe')",
                "INSERT INTO persprog (sessionid, attendeeid, meetingstatus) VALUES ('20', '5', 'awaiting response'),"
                        + " ('20', '21', 'confirmed'), ('20', '22', 'declined'), ('21', '21', 'confirmed')",
                "INSERT INTO launchers (id, eventid, moduletypeid, title) VALUES ('l106', '1', '106', 'Ratings'), ('l107', '1', '107', 'Agenda')",
                "INSERT INTO ratingsnreviewssettings VALUES ('1', '1', '1', '1', '1', '0', '0')");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void sql(String... statements) {
        // Runs each statement in order on the app's database, with values written inline.
        for (String statement : statements) Database.getDatabase().execSQL(statement);
    }

    private static TCActivity open(Intent intent) {
        // setup takes the activity through create, start and resume; idling the main looper then
        // runs whatever the screen posted while loading.
        TCActivity activity = Robolectric.buildActivity(TCActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private TCActivity open(String id) {
        Intent intent = new Intent(app, TCActivity.class);
        intent.putExtra(Navigator.EXTRA_SCREEN, SessionDetailFragment.class.getName());
        intent.putExtra("id", id);
        return open(intent);
    }

    /**
     * Tries up to 1000 times, 10 ms apart (about ten seconds), idling the main looper each time so
     * runOnUiThread work from background threads runs. The final assert fails the test if the
     * condition never held.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Breadth-first walk from the decor view that returns the first view of the requested type, or
     * null when there is none.
     */
    private static <T extends View> T find(Dialog dialog, Class<T> type) {
        java.util.ArrayDeque<View> views = new java.util.ArrayDeque<>();
        views.add(dialog.getWindow().getDecorView());
        while (!views.isEmpty()) {
            View view = views.poll();
            if (type.isInstance(view)) return type.cast(view);
            if (view instanceof android.view.ViewGroup) {
                for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) views.add(((android.view.ViewGroup) view).getChildAt(i));
            }
        }
        return null;
    }

    private static String labels(Activity activity) {
        LinearLayout tags = activity.findViewById(R.id.tag_container);
        StringBuilder text = new StringBuilder();
        // Each tag's text is followed by ';', so two tags read "Full;Registered;".
        for (int i = 0; i < tags.getChildCount(); i++) text.append(((TextView) tags.getChildAt(i)).getText()).append(';');
        return text.toString();
    }

    private static int visibility(Activity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    /**
     * Keeps overwriting found, so the last matching Cell in the container wins; null when no child
     * has a cell_title.
     */
    private static Cell attendeeCell(Activity activity) {
        LinearLayout container = activity.findViewById(R.id.container);
        Cell found = null;
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            if (child instanceof Cell && child.findViewById(R.id.cell_title) != null) found = (Cell) child;
        }
        return found;
    }

    private int registrations(String sessionId) throws Exception {
        int count = 0;
        // Re-reads the server's list on every pass. The seed already holds one registration for
        // session 7, as the offline test shows.
        for (int i = 0; i < server.list("registrations").length(); i++) {
            if (server.list("registrations").getJSONObject(i).getString("sessionid").equals(sessionId)) count++;
        }
        return count;
    }

    @Test
    public void registersAndUnregistersThroughTheServerAndRestarts() throws Exception {
        // Capacity 2 on the server's first session, so the seed's registration plus this user's
        // fills it.
        server.list("sessions").getJSONObject(0).put("maximumcapacity", 2);
        TCActivity activity = open("7");
        assertEquals("Registration required;", labels(activity));
        assertEquals(View.GONE, visibility(activity, R.id.session_unregister_button_prev));
        // A successful registration finishes the activity and starts it again; await waits for the
        // finish.
        activity.findViewById(R.id.session_register_button_prev).performClick();
        await(activity::isFinishing);
        // One seed registration plus this one gives 2, and the local persprog row records this
        // user's place.
        assertEquals(2, registrations("7"));
        assertEquals(1, Database.count("persprog", "sessionid = '7' AND attendeeid", "5"));

        // Opens the activity that the finished one started, which is the restarted screen.
        TCActivity restarted = open(shadowOf(activity).getNextStartedActivity());
        // Two of two places taken gives Full, and this user's row gives Registered.
        assertEquals("Full;Registered;", labels(restarted));
        assertEquals(View.GONE, visibility(restarted, R.id.session_register_button_prev));
        restarted.findViewById(R.id.session_unregister_button_prev).performClick();
        await(restarted::isFinishing);
        // Unregistering removes the registration on the server and locally, and resets isfull to
        // "0".
        assertEquals(1, registrations("7"));
        assertEquals(0, Database.count("persprog", "sessionid", "7"));
        assertEquals("0", Database.getRow("sessions", "id", "7").get("isfull"));
    }

    @Test
    public void aFullSessionShowsTheServersMessageAndRestartsOnOk() throws Exception {
        TCActivity activity = open("8");
        // Session 8 still has room locally, yet the registration comes back with the server's
        // message in an alert, and nothing is stored.
        activity.findViewById(R.id.session_register_button_prev).performClick();
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("This session is full.", message(dialog));
        assertEquals(0, Database.count("persprog", "sessionid", "8"));
        assertFalse(activity.isFinishing());
        // The activity finishes only once OK is pressed.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void offlineRegistrationShowsTheSomethingWrongToast() throws Exception {
        TCActivity activity = open("7");
        // Null active network info makes the app see no connection.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // The toast appears synchronously, so there is no await, and the server keeps only its
        // seed registration.
        activity.findViewById(R.id.session_register_button_prev).performClick();
        assertEquals("Something went wrong. Please try again.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, registrations("7"));
    }

    @Test
    public void registrationStatesFollowTheSessionRow() {
        // isfull alone gives the Full tag and hides both buttons, because this user is not
        // registered.
        sql("UPDATE sessions SET isfull = '1' WHERE id = '7'");
        TCActivity full = open("7");
        assertEquals("Full;", labels(full));
        assertEquals(View.GONE, visibility(full, R.id.session_register_button_prev));
        assertEquals(View.GONE, visibility(full, R.id.session_unregister_button_prev));

        // A persprog row for this user gives Registered and shows the unregister button even when
        // the session is full and closed; tags keep the order Full, Closed, Registered.
        sql("INSERT INTO persprog (sessionid, attendeeid) VALUES ('7', '5')", "UPDATE sessions SET isclosed = '1' WHERE id = '7'");
        TCActivity registered = open("7");
        assertEquals("Full;Closed;Registered;", labels(registered));
        assertEquals(View.VISIBLE, visibility(registered, R.id.session_unregister_button_prev));

        // A capacity of 0 hides the whole registration section.
        sql("UPDATE sessions SET maximumcapacity = '0' WHERE id = '7'");
        assertEquals(View.GONE, visibility(open("7"), R.id.session_registration_container_prev));
    }

    @Test
    public void meetingAttendeesShowTheirAnswersAndOpenTheAttendees() {
        TCActivity activity = open("20");
        Cell cell = attendeeCell(activity);
        // Each attendee line begins with two spaces, and one ImageSpan icon is expected per line.
        Spanned text = (Spanned) cell.titleView.getText();
        assertEquals("  Ann Lee\n  Bo Kim\n  Cy Doe", text.toString());
        ImageSpan[] icons = text.getSpans(0, text.length(), ImageSpan.class);
        // Expected icon colours in attendee order, matching the answers set up: awaiting response,
        // confirmed, declined.
        int[] colours = {0xFFF39C12, 0xFF2E7D32, 0xFFC62828};
        for (int i = 0; i < 3; i++) {
            assertEquals(colours[i], ((GradientDrawable) icons[i].getDrawable()).getColor().getDefaultColor());
        }
        // With several attendees the cell opens the attendee list for the session; with a single
        // attendee it opens that attendee's detail, as meeting 21 shows.
        cell.performClick();
        Intent list = shadowOf(activity).getNextStartedActivity();
        assertEquals(Navigator.ATTENDEES, list.getStringExtra(Navigator.EXTRA_SCREEN));
        assertEquals("20", list.getStringExtra("sessionid"));

        TCActivity single = open("21");
        attendeeCell(single).performClick();
        Intent detail = shadowOf(single).getNextStartedActivity();
        assertEquals(Navigator.ATTENDEE_DETAIL, detail.getStringExtra(Navigator.EXTRA_SCREEN));
        assertEquals("21", detail.getStringExtra("id"));
    }

    @Test
    public void acceptingAMeetingAnswersTheServerAndHidesTheButtons() throws Exception {
        TCActivity activity = open("20");
        // The answer buttons show because this user's own status is still awaiting response.
        assertEquals(View.VISIBLE, visibility(activity, R.id.confirmationbuttons));
        activity.findViewById(R.id.accept).performClick();
        // The buttons hide only after the server's answer arrives on another thread, hence await.
        await(() -> visibility(activity, R.id.confirmationbuttons) == View.GONE);
        assertEquals("confirmed", Database.getFirstWhere("persprog", "sessionid = '20' AND attendeeid = ?", new String[]{"5"}).get("meetingstatus"));
        assertEquals("confirmed", server.list("meetinginvitations").getJSONObject(0).getString("meetingstatus"));
        Spanned text = (Spanned) attendeeCell(activity).titleView.getText();
        // This user's line is first, and its icon now has the confirmed colour.
        assertEquals(0xFF2E7D32, ((GradientDrawable) text.getSpans(0, 1, ImageSpan.class)[0].getDrawable()).getColor().getDefaultColor());
    }

    @Test
    public void aRefusedAnswerKeepsTheButtonsAndDeclineOpensItsScreen() throws Exception {
        // Marks the server's invitation as already declined, so the accept is refused.
        server.list("meetinginvitations").getJSONObject(0).put("meetingstatus", "declined");
        TCActivity activity = open("20");
        activity.findViewById(R.id.accept).performClick();
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals("You have already answered this invitation.", message(ShadowDialog.getLatestDialog()));
        // A refused answer leaves the buttons in place.
        assertEquals(View.VISIBLE, visibility(activity, R.id.confirmationbuttons));

        activity.findViewById(R.id.decline).performClick();
        // Decline opens its own screen for a result instead of answering the server directly.
        Intent decline = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Navigator.DECLINE_MEETING, decline.getStringExtra(Navigator.EXTRA_SCREEN));
        assertEquals("20", decline.getStringExtra("id"));
    }

    @Test
    public void theRatingRowShowsTheServersRatingsAndSendsARating() throws Exception {
        TCActivity activity = open("7");
        TextView description = activity.findViewById(R.id.tv_rating_description);
        // The ratings arrive from a background request: the seed gives two ratings averaging 4.5,
        // none of them from device d-5.
        await(() -> description.getText().length() > 0);
        assertEquals("4.5", ((TextView) activity.findViewById(R.id.tv_rating_value)).getText().toString());
        assertEquals("2 ratings, not rated by you yet", description.getText().toString());

        activity.findViewById(R.id.view_rating).performClick();
        AlertDialog form = (AlertDialog) ShadowDialog.getLatestDialog();
        find(form, RatingBar.class).setRating(3);
        // Three stars on top of the seed's two: (4.5 × 2 + 3) / 3 = 4.0 over 3 ratings, and the
        // seed's one review.
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> ShadowDialog.getLatestDialog() != form);
        assertEquals("3 ratings: 4.0\n1 reviews", message(ShadowDialog.getLatestDialog()));

        // RESULT_OK with KEY_TYPE "2" makes the fragment reload its rating row, which now includes
        // this device's own rating.
        Intent result = new Intent().putExtra("KEY_TYPE", "2");
        activity.getFragment().onActivityResult(Navigator.REQUEST_SCREEN, Activity.RESULT_OK, result);
        await(() -> description.getText().toString().equals("3 ratings, you rated 3"));
        // Once the device has rated, tapping the row opens the results dialog instead of the form.
        Dialog results = ShadowDialog.getLatestDialog();
        activity.findViewById(R.id.view_rating).performClick();
        await(() -> ShadowDialog.getLatestDialog() != results);
        assertEquals("3 ratings: 4.0\n1 reviews", message(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void theReviewRowSendsAModeratedReview() throws Exception {
        // Moderation on and both results hidden, so no results dialog follows the send, only the
        // thanks toast.
        sql("UPDATE ratingsnreviewssettings SET sessionmoderation = '1', showratings = '0', showreviews = '0'");
        TCActivity activity = open("8");
        // Session 8 allows reviews only, and its review row appears after the background load.
        await(() -> activity.findViewById(R.id.view_review).getVisibility() == View.VISIBLE);
        assertEquals("Write a review", ((TextView) activity.findViewById(R.id.tv_review)).getText().toString());
        activity.findViewById(R.id.view_review).performClick();
        AlertDialog form = (AlertDialog) ShadowDialog.getLatestDialog();
        find(form, EditText.class).setText("Hands-on.");
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> "Thank you for your feedback.".equals(ShadowToast.getTextOfLatestToast()));
        // The review just sent is the third entry in the server's ratings list, and moderation
        // left it pending.
        JSONObject review = server.list("ratings").getJSONObject(2);
        assertEquals("Hands-on.", review.getString("review"));
        assertEquals("pending", review.getString("status"));

        activity.getFragment().onActivityResult(Navigator.REQUEST_SCREEN, Activity.RESULT_OK, new Intent().putExtra("KEY_TYPE", "2"));
        // The review row keeps the loaded DataRow as its tag; a reviewid in it means this device
        // has already reviewed.
        await(() -> activity.findViewById(R.id.view_review).getTag() != null && ((DataRow) activity.findViewById(R.id.view_review).getTag()).has("reviewid"));
        activity.findViewById(R.id.view_review).performClick();
        // A second tap is refused with a toast instead of reopening the form.
        assertEquals("You have already rated this session.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theRatingDescriptionFollowsTheOwnRatingAndTheSettings() throws Exception {
        TCActivity activity = open("7");
        Object fragment = activity.getFragment();
        // The private updater is reached by reflection, so renaming it or changing its parameters
        // breaks this test only at run time.
        Method update = SessionDetailFragment.class.getDeclaredMethod("updateRatingAndReviewViews", String.class, DataRow.class);
        update.setAccessible(true);
        TextView description = activity.findViewById(R.id.tv_rating_description);
        // Columns: showratings, averagerating, deviceid, ownrating (empty means absent), expected
        // text; numberofrates is always "3". An average of 0.0 gives "No ratings yet" despite the
        // count, and with ratings hidden only this device's own rating is described.
        String[][] cases = {
                {"1", "4.0", "d-5", "3", "3 ratings, you rated 3"},
                {"1", "4.0", "d-5", "", "3 ratings"},
                {"1", "0.0", "", "", "No ratings yet"},
                {"0", "4.0", "d-5", "3", "You rated 3"},
                {"0", "4.0", "", "", "You have not rated yet"},
        };
        for (String[] c : cases) {
            // Each case changes the setting before the call, and the description must follow the
            // new value.
            sql("UPDATE ratingsnreviewssettings SET showratings = '" + c[0] + "'");
            DataRow row = new DataRow();
            row.values.put("averagerating", c[1]);
            row.values.put("numberofrates", "3");
            if (!c[2].isEmpty()) row.values.put("deviceid", c[2]);
            if (!c[3].isEmpty()) row.values.put("ownrating", c[3]);
            update.invoke(fragment, "1", row);
            assertEquals(c[4], description.getText().toString());
        }
    }
}
