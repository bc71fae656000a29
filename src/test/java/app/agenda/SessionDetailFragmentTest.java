/*
 * Robolectric tests that open the session detail screen inside TCActivity for seeded sessions and
 * check what its header, cells, menu items, badges and back handling show or start. Before each
 * test an event server is started and its base URL is stored in default preferences as server_url,
 * and the database is loaded from an SQL script, so every open() reads the same session rows.
 * Helpers open the screen for a session id, find a cell by title prefix in the view tree, click it
 * and read the intent it started from the shadow activity. Tests change rows with sql() or call
 * signIn() before reopening to reach other branches of the screen.
 */
package app.agenda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.views.Cell;
import com.melvovio.app.views.ExpandableHtmlDescriptionView;
import com.melvovio.app79247924.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.nio.file.Files;
import java.nio.file.Paths;

import chat.ChatChannels;
import database.Database;
import session.UserSession;
import stubs.EventServer;

@RunWith(RobolectricTestRunner.class)
public class SessionDetailFragmentTest {

    /**
     * Replaced in every setUp and stopped in tearDown, so no test shares a server with another.
     */
    private EventServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // The server has to run before any screen opens, because its baseUrl() is written into
        // server_url on the next line and read by the screen.
        server = new EventServer(0, "stubs/seed.json").start();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("server_url", server.baseUrl()).commit();
        // The script is split on a semicolon followed by optional whitespace and a line break, so
        // each statement must end with ";" at the end of a line; a semicolon in the middle of a
        // line stays inside its statement.
        for (String statement : new String(Files.readAllBytes(Paths.get("stubs/session-data.sql")), "UTF-8").split(";\\s*\n")) sql(statement);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    static void sql(String... statements) {
        // Runs the statements in order on the one shared database, so later statements see the
        // effects of earlier ones.
        for (String statement : statements) Database.getDatabase().execSQL(statement);
    }

    void signIn(String id) {
        // Stores the user id and an attendee id made by prefixing "5", so signIn("109") stores
        // attendeeid "5109"; screens opened after this call see a signed-in user.
        UserSession.preferences(app).edit().putString("id", id).putString("attendeeid", "5" + id).commit();
    }

    static TCActivity open(String id) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TCActivity.class);
        intent.putExtra(Navigator.EXTRA_SCREEN, SessionDetailFragment.class.getName());
        intent.putExtra("id", id);
        // setup() drives the activity through create, start and resume, and idling the main looper
        // afterwards runs any work the fragment posted so views are filled before the caller
        // asserts.
        TCActivity activity = Robolectric.buildActivity(TCActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static String text(TCActivity activity, int id) {
        // Throws ClassCastException if the id names a view that is not a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The cell whose title starts with the text, or null. */
    static Cell cell(View view, String title) {
        // Depth-first, pre-order search that returns the first match. Because it matches by
        // prefix, a short title such as "Ada Lovelace" also matches "Ada Lovelace, Alan Turing",
        // and whichever comes first in the tree wins.
        if (view instanceof Cell && ((Cell) view).titleView.getText().toString().startsWith(title)) return (Cell) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Cell found = cell(((ViewGroup) view).getChildAt(i), title);
            if (found != null) return found;
        }
        return null;
    }

    /** Taps the cell and returns the screen (or action) it opened. */
    static Intent tap(TCActivity activity, String title) {
        // Throws NullPointerException when no cell has the title. getNextStartedActivity removes
        // the intent it returns and gives null when the click started nothing.
        cell(activity.getWindow().getDecorView(), title).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    static String screen(Intent intent) {
        return intent.getStringExtra(Navigator.EXTRA_SCREEN);
    }

    @Test
    public void headerShowsNameDateTimeAndPhotos() {
        TCActivity activity = open("7");
        assertEquals("Opening keynote", text(activity, R.id.name));
        assertEquals("3/12/25", text(activity, R.id.date));
        // The zone suffix is CET or GMT+01:00 depending on the zone names the JVM provides, so the
        // regex accepts both. The message argument prints the actual text when the match fails.
        assertTrue(text(activity, R.id.time), text(activity, R.id.time).matches("9:00 AM - 10:30 AM (CET|GMT\\+01:00)"));
        // Both the photo adapter and the pager view report two items for session 7.
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.viewerpager)).getAdapter().getCount());
        assertEquals(2, ((ViewGroup) activity.findViewById(R.id.pager)).getChildCount());

        // With its start moved to the first hour of 1970, session 9 is expected to hide date and
        // time, and it shows no photo pager.
        sql("UPDATE sessions SET startdate = '1970-01-01 01:00:00' WHERE id = '9'");
        activity = open("9");
        assertEquals(View.GONE, activity.findViewById(R.id.date).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.time).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.viewerpager).getVisibility());
    }

    @Test
    public void descriptionIsExpandableHtml() {
        ViewGroup container = open("7").findViewById(R.id.container);
        // The description is expected to be the first child of the container.
        ExpandableHtmlDescriptionView description = (ExpandableHtmlDescriptionView) container.getChildAt(0);
        assertEquals("Welcome to the expo: what is new this year.", description.getText().toString().trim());
        description.performClick();
        // A click expands the description, which shows up as an unlimited line count.
        assertEquals(Integer.MAX_VALUE, description.getMaxLines());
    }

    @Test
    public void speakersCellOpensTheSpeakerOrTheSessionsSpeakers() {
        // With two linked speakers the cell joins their names and opens the session's speaker
        // list. Once speaker 2's link is deleted, the single remaining speaker's cell opens that
        // speaker's detail with id 1.
        Intent intent = tap(open("7"), "Ada Lovelace, Alan Turing");
        assertEquals(Navigator.SESSION_SPEAKERS, screen(intent));
        assertEquals("Speakers", intent.getStringExtra(Navigator.EXTRA_TITLE));
        assertEquals("7", intent.getStringExtra("sessionid"));

        sql("DELETE FROM speaker_session WHERE speakerid = 2");
        intent = tap(open("7"), "Ada Lovelace");
        assertEquals(Navigator.SPEAKER_DETAIL, screen(intent));
        assertEquals("1", intent.getStringExtra("id"));
    }

    @Test
    public void websiteAndLocationCellsOpenTheWebAndTheFloorPlan() {
        TCActivity activity = open("7");
        // The website cell passes its address as the url extra, and the location cell opens the
        // floor plan with the map id "m1".
        assertEquals("https://expo.example/keynote", tap(activity, "Website").getStringExtra("url"));
        Intent intent = tap(activity, "Hall A");
        assertEquals(Navigator.FLOORPLAN, screen(intent));
        assertEquals("m1", intent.getStringExtra("mapid"));
    }

    @Test
    public void notesNeedASignedInUser() {
        TCActivity activity = open("7");
        // Signed out, the Notes cell leads to login. After signIn the same cell opens notes with
        // typeid set to the session id.
        assertEquals(Navigator.LOGIN, screen(tap(activity, "Notes")));

        signIn("109");
        activity = open("7");
        Intent intent = tap(activity, "Notes");
        assertEquals(Navigator.NOTES, screen(intent));
        assertEquals("7", intent.getStringExtra("typeid"));
        // Menu item 5344 is expected to lead to the notes screen as well.
        shadowOf(activity).clickMenuItem(5344);
        assertEquals(Navigator.NOTES, screen(shadowOf(activity).getNextStartedActivity()));
    }

    @Test
    public void confbagButtonAndDocumentsAskingStoragePermissionFirst() {
        TCActivity activity = open("7");
        TextView confbag = activity.findViewById(R.id.confbag);
        assertEquals("Sessions", confbag.getText().toString());
        // A click toggles the button to selected and writes exactly one myconfbag row whose itemid
        // is the session id.
        confbag.performClick();
        assertTrue(confbag.isSelected());
        assertEquals(1, Database.count("myconfbag", "itemid", "7"));

        tap(activity, "keynote-slides.pdf");
        // The first tap on the document only requests permission, with request code 80. After the
        // grant, a second tap opens the document's address with ACTION_VIEW.
        assertEquals(80, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent intent = tap(activity, "keynote-slides.pdf");
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://expo.example/docs/keynote-slides.pdf", intent.getDataString());
    }

    @Test
    public void relatedSharedLinkedObjectsAndForms() {
        TCActivity activity = open("7");
        // Related sessions open their detail by id. The livestream link, exhibitor and form cells
        // each start their own screen or address.
        Intent intent = tap(activity, "Mobile workshop");
        assertEquals(Navigator.DETAIL, screen(intent));
        assertEquals("9", intent.getStringExtra("id"));
        assertEquals("https://expo.example/live", tap(activity, "Livestream").getDataString());
        assertEquals(Navigator.EXHIBITOR_DETAIL, screen(tap(activity, "Melvovio booth")));
        assertEquals("f1", tap(activity, "Session feedback").getStringExtra("id"));
    }

    @Test
    public void subSessionsAreListedWithStatusTagsAndOpenTheirDetail() {
        signIn("109");
        TCActivity activity = open("7");
        TextView name = activity.findViewById(R.id.text);
        assertEquals("Keynote questions", name.getText().toString());
        ViewGroup tags = ((View) name.getParent()).findViewById(R.id.tag_container);
        assertEquals("Registration required", ((TextView) tags.getChildAt(0)).getText().toString());
        ((View) name.getParent().getParent()).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Navigator.DETAIL, screen(intent));
        assertEquals("8", intent.getStringExtra("id"));
    }

    @Test
    public void shareMenuItemSharesTheSessionName() {
        TCActivity activity = open("7");
        // Menu item 498 is expected to start a chooser wrapping an intent whose EXTRA_TEXT is the
        // session name.
        shadowOf(activity).clickMenuItem(498);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Opening keynote", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void calendarEntryIsAddedAndRemovedAndTheGrantCompletesIt() {
        TCActivity activity = open("7");
        // With no calendar permission, tapping Add only requests it with code 82. Delivering the
        // granted result straight to the activity finishes the add, so the cell becomes "Remove
        // from calendar", and removing stores "0" as exported_calendar_id.
        tap(activity, "Add to calendar");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(82, request.requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_CALENDAR);
        activity.onRequestPermissionsResult(82, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        tap(activity, "Remove from calendar");
        assertEquals("0", Database.getRow("sessions", "id", "7").get("exported_calendar_id"));

        // Now that the permission is held, Add writes a positive calendar id at once, and Remove
        // brings back both the "0" and the Add cell.
        tap(activity, "Add to calendar");
        String id = Database.getRow("sessions", "id", "7").get("exported_calendar_id");
        assertTrue(Long.parseLong(id) > 0);
        tap(activity, "Remove from calendar");
        assertEquals("0", Database.getRow("sessions", "id", "7").get("exported_calendar_id"));
        assertNotNull(cell(activity.getWindow().getDecorView(), "Add to calendar"));
    }

    @Test
    public void questionAndRatingLaunchersOpenNativeOrWeb() {
        TCActivity activity = open("7");
        Intent intent = tap(activity, "Q&A");
        assertEquals(Navigator.NATIVE_LAUNCHER, screen(intent));
        // The Q&A launcher passes a query whose filter ends on this session's id in
        // speaker_session.
        assertTrue(intent.getStringExtra("query").endsWith("speaker_session.sessionid == '7'"));
        assertEquals("https://rate.example/?event=1&rateobject=session&rateobjectid=7", tap(activity, "Rate this session").getDataString());
    }

    @Test
    public void askingOpensTheFormForAttendeesAndTheListForSpeakersAndWhenQuestionsAreShown() {
        // Signed out, the screen opens the question form for event 1 with the anonymous flag set.
        Intent intent = tap(open("7"), "Ask the speaker");
        assertEquals(Navigator.ASK_QUESTION, screen(intent));
        assertEquals("1", intent.getStringExtra("eventid"));
        assertTrue(intent.getBooleanExtra("anonymous", false));

        signIn("101");
        // A registrant row giving user 101 the speaker role makes the same cell open the question
        // list instead.
        sql("INSERT INTO registrant VALUES ('101', '1', 'speaker,moderator')");
        assertEquals(Navigator.QUESTIONS, screen(tap(open("7"), "Ask a question")));

        signIn("103");
        sql("UPDATE questionsettings SET displayquestions = '1'");
        // Another user who is not a speaker also gets the list once displayquestions is '1'.
        assertEquals(Navigator.QUESTIONS, screen(tap(open("7"), "Ask a question")));
    }

    @Test
    public void sessionChatOpensTheConversationAndShowsTheUnreadBadge() {
        TCActivity activity = open("7");
        // Opening the screen alone creates conversation c7 and subscribes to channel session-7.
        assertEquals(1, Database.count("conversation", "id", "c7"));
        assertTrue(ChatChannels.subscribed.contains("session-7"));
        assertEquals("c7", tap(activity, "Session Chat").getStringExtra("id"));

        sql("UPDATE conversation SET unreadcount = '3'");
        activity = open("7");
        TextView badge = cell(activity.getWindow().getDecorView(), "Session Chat").badge;
        assertEquals("3", badge.getText().toString());
        // Each row pairs a stored unread count with the badge text expected: 12 becomes "9+", 9
        // stays "9", and 0 hides the badge.
        for (String[] unread : new String[][]{{"12", "9+"}, {"9", "9"}, {"0", null}}) {
            sql("UPDATE conversation SET unreadcount = '" + unread[0] + "'");
            // The action is the package name followed directly by ACTION_UPDATE_LAUNCHER, limited
            // to this package. It makes the open screen re-read the count without being reopened.
            app.sendBroadcast(new Intent(app.getPackageName() + "ACTION_UPDATE_LAUNCHER").setPackage(app.getPackageName()));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(unread[1] == null ? View.GONE : View.VISIBLE, badge.getVisibility());
            if (unread[1] != null) assertEquals(unread[1], badge.getText().toString());
        }
    }

    @Test
    public void pollsStripShowsTheServersPolls() throws Exception {
        Intent intent = new Intent(app, TCActivity.class).putExtra(Navigator.EXTRA_SCREEN, SessionDetailFragment.class.getName()).putExtra("id", "7");
        // The controller is kept so that the lifecycle can be driven again later in the test.
        ActivityController<TCActivity> controller = Robolectric.buildActivity(TCActivity.class, intent).setup();
        TCActivity activity = controller.get();
        RecyclerView polls = null;
        // Polls come from the server off the main thread, so the loop idles the looper and sleeps
        // in 20 ms steps for up to 5 s of wall time, stopping once the strip holds two items.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            polls = find(activity.getWindow().getDecorView(), RecyclerView.class);
            if (polls.getAdapter().getItemCount() == 2) break;
        }
        assertEquals(2, polls.getAdapter().getItemCount());
        // The fetched polls are also stored, two rows for event 1.
        assertEquals(2, Database.count("votingpolls", "eventid", "1"));

        // back from another screen, the strip still shows the polls and scrolls
        controller.pause().stop().start().resume();
        // Scrolling after the restart must not throw, and the adapter must still report two items.
        polls.scrollBy(200, 0);
        assertEquals(2, polls.getAdapter().getItemCount());
    }

    static <T> T find(View view, Class<T> type) {
        // Same depth-first walk as cell(), returning the first view of the given type, or null.
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void backReportsTheAgendaResultAndAMissingSessionGoesBack() {
        TCActivity activity = open("7");
        // Back is expected to set result code 6989 and an AGENDA_KEY_REFRESH_DATA extra of false.
        // The extra's default of true makes a missing extra fail the check.
        activity.onBackPressed();
        assertEquals(6989, shadowOf(activity).getResultCode());
        assertFalse(shadowOf(activity).getResultIntent().getBooleanExtra("AGENDA_KEY_REFRESH_DATA", true));
        // An id with no session row makes the activity finish at once.
        assertTrue(open("404").isFinishing());
    }
}
