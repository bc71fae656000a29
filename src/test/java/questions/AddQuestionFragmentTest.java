/*
 * Robolectric tests of AddQuestionFragment, shown in TCActivity through Navigator extras and
 * checked against a loopback EventServer that stores the questions the screen posts. setUp starts
 * a fresh server for each test, points the "server_url" preference at it and refills the speakers
 * and speaker_session tables. Each test then writes the session with login, builds the activity
 * with start, and drives it with type, clicks and send. It reads back views, snackbars and the
 * server's "questions" list. Server replies arrive outside the main thread, so checks that depend
 * on them go through await, which advances the main looper until the condition holds.
 */
package questions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.Navigator;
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

import java.util.function.BooleanSupplier;

import database.Database;
import session.UserSession;
import stubs.EventServer;

/**
 * The Robolectric runner supplies the Android framework on the JVM, with a main looper that these
 * tests advance by hand through shadowOf(Looper.getMainLooper()).
 */
@RunWith(RobolectricTestRunner.class)
public class AddQuestionFragmentTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private EventServer server;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which baseUrl() then reports; a new server per
        // test means data changed by one test never reaches the next.
        server = new EventServer(0, "stubs/seed.json").start();
        // commit() writes synchronously, so the URL is in place before any activity is built.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("server_url", server.baseUrl()).commit();
        // Both tables are emptied first, so the fixed ids below never collide with rows already
        // present.
        Database.getDatabase().execSQL("DELETE FROM speakers");
        Database.getDatabase().execSQL("DELETE FROM speaker_session");
        // Speakers 1 and 2 have allowQandA 1 and speaker 3 has 0; the tests treat the first
        // speaker_session column as the speaker id and the second as the session id, so session 10
        // has speakers 1 and 3 and session 12 only speaker 3.
        Database.getDatabase().execSQL("INSERT INTO speakers (id, eventid, firstname, name, allowQandA) VALUES (1, 1, 'Grace', 'Hopper', 1), (2, 1, 'Alan', 'Turing', 1), (3, 1, 'Edsger', 'Dijkstra', 0)");
        Database.getDatabase().execSQL("INSERT INTO speaker_session VALUES (1, 10), (3, 10), (3, 12)");
    }

    /**
     * Stops this test's server so its port is released before the next test starts its own.
     */
    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Extras come as key/value pairs, so the list needs an even length; the "anonymous" key is
     * always put as boolean true, and the value after it is skipped but still needed to keep the
     * pairs aligned.
     */
    private TCActivity start(String... extras) {
        // The title holds an HTML entity; the first test expects the action bar to show "Ask &
        // answer", which checks that the entity is decoded.
        Intent intent = new Intent(app, TCActivity.class).putExtra(Navigator.EXTRA_SCREEN, AddQuestionFragment.class.getName())
                .putExtra(Navigator.EXTRA_TITLE, "Ask &amp; answer");
        for (int i = 0; i < extras.length; i += 2) {
            if (extras[i].equals("anonymous")) intent.putExtra(extras[i], true);
            else intent.putExtra(extras[i], extras[i + 1]);
        }
        // setup() takes the activity through create, start, resume and visible, so the fragment's
        // views exist on return, while data loaded over the network may still be pending.
        return Robolectric.buildActivity(TCActivity.class, intent).setup().get();
    }

    /**
     * Clears the UserSession preferences before writing the pairs, so login() with no arguments
     * leaves no stored user, which the tests use as logged out; an odd number of values throws
     * ArrayIndexOutOfBoundsException.
     */
    private void login(String... values) {
        SharedPreferences.Editor editor = UserSession.preferences(app).edit().clear();
        for (int i = 0; i < values.length; i += 2) editor.putString(values[i], values[i + 1]);
        editor.commit();
    }

    /**
     * Each of up to 1000 rounds runs main-looper tasks due within 10 ms of looper time and sleeps
     * 10 ms of real time so the server thread can answer, capping the wait near 10 s; it never
     * fails by itself, so a timeout surfaces in the assertion that follows.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    /**
     * Also reads EditText fields, since EditText extends TextView.
     */
    private static String text(TCActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int visibility(TCActivity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    /**
     * setText replaces the whole content, so typing again into a field overwrites its earlier
     * value.
     */
    private static void type(TCActivity activity, int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }

    /**
     * Clicks options-menu item 9000 and drains the main looper so the click's main-thread work has
     * run; replies from the server still need await.
     */
    private static void send(TCActivity activity) {
        shadowOf(activity).clickMenuItem(9000);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of the latest snackbar shown on the screen. */
    private static String snackbar(TCActivity activity) {
        // Draining the looper first lets a snackbar queued by the last action join the view tree
        // before it is searched.
        shadowOf(Looper.getMainLooper()).idle();
        return snackbarIn(activity.getWindow().getDecorView());
    }

    /**
     * Asserting after the wait makes a timeout fail with the actual text; the following 3.5 s of
     * looper time gives this snackbar time to go before the next check in the same test, so an old
     * message is not matched again.
     */
    private static void assertSnackbar(TCActivity activity, String expected) throws InterruptedException {
        await(() -> expected.equals(snackbar(activity)));
        assertEquals(expected, snackbar(activity));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(3500));
    }

    /**
     * Depth-first search in which a match in a later child overwrites one found earlier, so among
     * several snackbar texts the last in child order wins; null when there is none.
     */
    private static String snackbarIn(View view) {
        String found = view.getId() == com.google.android.material.R.id.snackbar_text ? ((TextView) view).getText().toString() : null;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String inChild = snackbarIn(((ViewGroup) view).getChildAt(i));
            if (inChild != null) found = inChild;
        }
        return found;
    }

    /**
     * Reads the server's in-memory list directly; list() creates it empty when absent, so index 0
     * is the first question stored since this test's server started.
     */
    private JSONObject question(int index) throws Exception {
        return server.list("questions").getJSONObject(index);
    }

    @Test
    public void loggedInShowsInitialsWhenThePictureFailsWithNameAndCompany() throws Exception {
        // EventServer's /images/ route answers 500 when the file cannot be read; the test expects
        // the initials ("Ada" + "Lovelace" gives "AL") to replace the picture once that load
        // fails, hence the await.
        login("id", "7", "firstname", "Ada", "name", "Lovelace", "company", "Engines", "imageurl", "images/missing.png");
        TCActivity activity = start("eventid", "1", "speakerid", "1");
        await(() -> visibility(activity, R.id.tv_profile_initial) == View.VISIBLE);
        assertEquals("AL", text(activity, R.id.tv_profile_initial));
        assertEquals(View.GONE, visibility(activity, R.id.rounded_image_attendee));
        assertEquals("Ada Lovelace", text(activity, R.id.tv_name_attendee));
        assertEquals("Engines", text(activity, R.id.tv_company_name_attendee));
        // A logged-in user gets neither the name/company inputs nor the anonymous option, the
        // latter also because no "anonymous" extra was passed.
        assertEquals(View.GONE, visibility(activity, R.id.rel_attendee_data_input));
        assertEquals(View.GONE, visibility(activity, R.id.rel_attendee_anonynmous));
        assertEquals("Ask & answer", activity.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void nameAloneIsCentredWithoutCompanyAndLoggedOutGetsInputs() {
        login("id", "7", "firstname", "Ada", "name", "Lovelace");
        TCActivity activity = start("eventid", "1", "speakerid", "1");
        assertEquals("AL", text(activity, R.id.tv_profile_initial));
        // Without a company, the full name is expected in the centred view and the regular name
        // view gone.
        assertEquals("Ada Lovelace", text(activity, R.id.tv_questioner_name_center));
        assertEquals(View.VISIBLE, visibility(activity, R.id.tv_questioner_name_center));
        assertEquals(View.GONE, visibility(activity, R.id.tv_name_attendee));

        // Emptying the session makes a second activity show the inputs instead of the profile
        // block, with the name label lacking "(optional)".
        login();
        TCActivity loggedOut = start("eventid", "1", "speakerid", "1");
        assertEquals(View.GONE, visibility(loggedOut, R.id.rel_attendee_detail));
        assertEquals(View.VISIBLE, visibility(loggedOut, R.id.rel_attendee_data_input));
        assertEquals("Name", text(loggedOut, R.id.tv_label_name));
    }

    @Test
    public void speakerArgumentFixesTheSpeaker() {
        TCActivity activity = start("eventid", "1", "speakerid", "2");
        // With a speakerid extra the name is there at once, without await, the arrow is hidden and
        // no loader exists under id 10002.
        assertEquals("Alan Turing", text(activity, R.id.tv_speaker_name));
        assertEquals(View.GONE, visibility(activity, R.id.iv_arrow_down));
        assertNull(activity.getSupportLoaderManager().getLoader(10002));
    }

    @Test
    public void oneSessionSpeakerIsPreselectedAndNoneHidesThePicker() throws Exception {
        // Session 10 links speakers 1 and 3, but speaker 3 has allowQandA 0, so Grace Hopper alone
        // is left and preselected without an arrow.
        TCActivity one = start("eventid", "1", "sessionid", "10");
        await(() -> text(one, R.id.tv_speaker_name).length() > 0);
        assertEquals("Grace Hopper", text(one, R.id.tv_speaker_name));
        assertEquals(View.GONE, visibility(one, R.id.iv_arrow_down));

        // Session 12 links only speaker 3, so the whole speaker row is expected to disappear.
        TCActivity none = start("eventid", "1", "sessionid", "12");
        await(() -> visibility(none, R.id.rel_show_speakers) == View.GONE);
        assertEquals(View.GONE, visibility(none, R.id.rel_show_speakers));
    }

    @Test
    public void severalEventSpeakersGetThePlaceholderAndTheDialogPicksOne() throws Exception {
        // Without speakerid or sessionid the placeholder text is shown until a speaker is picked.
        TCActivity activity = start("eventid", "1");
        await(() -> text(activity, R.id.tv_speaker_name).length() > 0);
        assertEquals("Choose a speaker", text(activity, R.id.tv_speaker_name));
        activity.findViewById(R.id.iv_arrow_down).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView list = dialog.findViewById(R.id.recycle_view_speakers);
        // The dialog list is expected to hold three rows with Alan Turing at index 2; clicking
        // that row sets the speaker and closes the dialog.
        await(() -> list.getChildCount() == 3);
        assertEquals("Alan Turing", ((TextView) list.getChildAt(2)).getText().toString());
        list.getChildAt(2).performClick();
        assertEquals("Alan Turing", text(activity, R.id.tv_speaker_name));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void anonymousOptionTogglesTheLabelsAndTheNameRequirement() throws Exception {
        login();
        TCActivity activity = start("eventid", "1", "speakerid", "1", "anonymous", "true");
        assertEquals(View.VISIBLE, visibility(activity, R.id.rel_attendee_anonynmous));
        View box = activity.findViewById(R.id.image_button_checked_anonymous);
        // Each click toggles the box: the first marks name and company optional, the second
        // restores the required labels, after which a send without a name is refused.
        box.performClick();
        assertEquals("Name (optional)", text(activity, R.id.tv_label_name));
        assertEquals("Company (optional)", text(activity, R.id.tv_label_company));
        box.performClick();
        assertEquals("Name", text(activity, R.id.tv_label_name));
        type(activity, R.id.tv_question, "Why?");
        send(activity);
        assertSnackbar(activity, "Please enter your name and company.");

        // A third click checks the box again, so the question posts with nothing but its text; no
        // name was typed and no user is logged in, so neither askbyname nor registrant is sent.
        box.performClick();
        send(activity);
        await(activity::isFinishing);
        JSONObject question = question(0);
        assertEquals("1", question.getString("anonymous"));
        assertFalse(question.has("askbyname") || question.has("registrant"));
    }

    @Test
    public void sendChecksEachInputBeforePosting() throws Exception {
        login();
        TCActivity activity = start("eventid", "1", "speakerid", "1");
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is kept so it can be restored and later sends in this test can
        // reach the server.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network, send stops at the connectivity check before any input is
        // validated.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        send(activity);
        assertSnackbar(activity, "No internet connection. Please try again later.");
        shadowOf(connectivity).setActiveNetworkInfo(network);

        // The following sends walk the validation order: both fields empty, company missing, name
        // blank (a single space counts as empty), question of spaces only; the empty list
        // afterwards shows none of them reached the server.
        send(activity);
        assertSnackbar(activity, "Please enter your name and company.");
        type(activity, R.id.et_name_attendee, "Ada");
        send(activity);
        assertSnackbar(activity, "Please enter your company.");
        type(activity, R.id.et_name_attendee, " ");
        type(activity, R.id.et_company_attendee, "Engines");
        send(activity);
        assertSnackbar(activity, "Please enter your name.");
        type(activity, R.id.et_name_attendee, "Ada");
        type(activity, R.id.tv_question, "   ");
        send(activity);
        assertSnackbar(activity, "Please enter a question.");
        assertEquals(0, server.list("questions").length());

        // With every field filled, the typed name and company are posted with anonymous "0".
        type(activity, R.id.tv_question, "Why?");
        send(activity);
        await(activity::isFinishing);
        JSONObject question = question(0);
        assertEquals("Ada", question.getString("askbyname"));
        assertEquals("Engines", question.getString("askbycompany"));
        assertEquals("0", question.getString("anonymous"));
    }

    @Test
    public void aGoodQuestionIsPostedAndTheScreenCloses() throws Exception {
        login("id", "7", "firstname", "Ada", "name", "Lovelace", "company", "Engines");
        // Session 10 preselects speaker 1, so speakerid "1" goes with sessionid "10".
        TCActivity activity = start("eventid", "1", "sessionid", "10");
        await(() -> text(activity, R.id.tv_speaker_name).length() > 0);
        // Surrounding spaces are expected to be trimmed and the angle brackets HTML-escaped,
        // giving "Is &lt;b&gt; safe?".
        type(activity, R.id.tv_question, "  Is <b> safe?  ");
        send(activity);
        await(activity::isFinishing);
        assertTrue(activity.isFinishing());
        JSONObject question = question(0);
        assertEquals("1", question.getString("eventid"));
        assertEquals("10", question.getString("sessionid"));
        assertEquals("1", question.getString("speakerid"));
        assertEquals("Is &lt;b&gt; safe?", question.getString("description"));
        assertEquals("0", question.getString("anonymous"));
        // A logged-in, non-anonymous sender is identified by the registrant id alone, without
        // askbyname.
        assertEquals("7", question.getString("registrant"));
        assertFalse(question.has("askbyname"));
        assertTrue(Analytics.instance.events.contains("addquestion|session|10"));
    }

    @Test
    public void placeholderSpeakerIsNotSentAndAnonymousUserSendsProfileName() throws Exception {
        login("id", "7", "firstname", "Ada", "name", "Lovelace", "company", "Engines");
        // The placeholder speaker shown here must be left out of the request rather than sent as a
        // speakerid.
        TCActivity activity = start("eventid", "1", "anonymous", "true");
        await(() -> text(activity, R.id.tv_speaker_name).length() > 0);
        activity.findViewById(R.id.image_button_checked_anonymous).performClick();
        type(activity, R.id.tv_question, "Why?");
        send(activity);
        await(activity::isFinishing);
        JSONObject question = question(0);
        assertFalse(question.has("speakerid"));
        assertEquals("1", question.getString("anonymous"));
        assertEquals("7", question.getString("registrant"));
        // An anonymous logged-in user still sends the registrant id, plus the profile's name field
        // ("Lovelace", not the first name) and company.
        assertEquals("Lovelace", question.getString("askbyname"));
        assertEquals("Engines", question.getString("askbycompany"));
    }

    @Test
    public void aServerErrorShowsAndSendCanBeTappedAgain() throws Exception {
        // This route answers status 200 with an "error" field; with server_url set to baseUrl +
        // "closed/", requests built on that base fall under the /closed/ context, since the JDK
        // server picks the longest matching prefix.
        server.route("/closed/", request -> new JSONObject().put("status", "200").put("error", "Questions are closed"));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("server_url", server.baseUrl() + "closed/").commit();
        login("id", "7", "firstname", "Ada", "name", "Lovelace");
        TCActivity activity = start("eventid", "1", "speakerid", "1");
        type(activity, R.id.tv_question, "Why?");
        send(activity);
        // The server's error text becomes the snackbar and the screen stays open.
        assertSnackbar(activity, "Questions are closed");
        assertFalse(activity.isFinishing());

        // After the URL is restored a second tap must post; a single stored question shows that
        // the refused attempt stored nothing.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("server_url", server.baseUrl()).commit();
        send(activity);
        await(activity::isFinishing);
        assertEquals(1, server.list("questions").length());
    }
}
