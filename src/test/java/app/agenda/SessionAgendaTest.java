/*
 * Robolectric tests that drive the session detail screen opened from an agenda row, against a
 * local stub event server and the app database. setUp starts the server, points the server_url
 * setting at it, and seeds one event, two launchers and nine sessions on one day, with session 30
 * as the parent of 31 to 33. Each test opens the screen through open(), which waits for the
 * loading indicator to disappear. The test then taps the star or the registration buttons and
 * checks the myagenda table (local mode), or persprog and the server's registrations array (server
 * mode). Server answers only land after waitFor has pumped the main looper.
 */
package app.agenda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.loader.content.Loader;

import com.melvovio.app.TCActivity;
import com.melvovio.app.modules.Gallery;
import com.melvovio.app.modules.agenda.AgendaManager;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app79247924.R;

import org.json.JSONArray;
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

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import database.Database;
import session.UserSession;
import stubs.EventServer;

/** The agenda layout of the session detail, as an agenda row opens it. */
@RunWith(RobolectricTestRunner.class)
public class SessionAgendaTest {

    /**
     * Stub server created fresh for every test. Tests read and edit its data JSON directly to
     * inspect or prepare registrations.
     */
    private EventServer server;

    @Before
    public void setUp() throws Exception {
        // The seed file carries the state some tests depend on: attendee 21 already has session 7,
        // and session 8 is at capacity.
        server = new EventServer(0, "stubs/seed.json").start();
        // Written before any screen opens, so every request the screen makes goes to this stub.
        setting("server_url", server.baseUrl());
        // The launcher titles 'Agenda' and 'Notes' come back later in assertions: as the Notes
        // cell and inside the linktomodule string.
        sql("INSERT INTO events VALUES ('1', 'Expo', 'Europe/Brussels')",
                "INSERT INTO launchers (id, eventid, moduletypeid, title) VALUES ('l107', '1', '107', 'Agenda'), ('l35', '1', '35', 'Notes')");
        // Times are chosen to overlap. Sessions 8 and 22 share 11:00–12:00, 23 (11:30–12:30)
        // overlaps both, and 24 stands alone. Sessions 31–33 fill 30's 15:00–17:00 in half-hour
        // slots.
        session("7", "0", "09:00", "10:30");
        session("8", "0", "11:00", "12:00");
        session("22", "0", "11:00", "12:00");
        session("23", "0", "11:30", "12:30");
        session("24", "0", "13:00", "14:00");
        session("30", "0", "15:00", "17:00");
        session("31", "30", "15:00", "15:30");
        session("32", "30", "15:30", "16:00");
        session("33", "30", "16:00", "16:30");
    }

    @After
    public void tearDown() {
        // Stopping here keeps one test's server and registrations from leaking into the next.
        server.stop();
    }

    /**
     * Statements run one after another on the app database, so later ones may depend on rows
     * inserted by earlier ones.
     */
    static void sql(String... statements) {
        for (String statement : statements) Database.getDatabase().execSQL(statement);
    }

    /**
     * Writes each time in two forms: date plus HH:mm, and full timestamps. For example,
     * session("31", "30", "15:00", "15:30") stores startdate '2025-03-12 15:00:00' and enddate
     * '2025-03-12 15:30:00'. Parent is '0' for every session except the children of 30.
     */
    static void session(String id, String parent, String start, String end) {
        sql("INSERT INTO sessions (id, eventid, parentid, name, date, starttime, endtime, startdate, enddate) VALUES ('" + id + "', '1', '"
                + parent + "', 'Session " + id + "', '12/03/2025', '" + start + "', '" + end + "', '2025-03-12 " + start + ":00', '2025-03-12 " + end + ":00')");
    }

    static void setting(String key, String value) {
        // commit() writes synchronously, so the setting is in place before the next screen is
        // built.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString(key, value).commit();
    }

    /**
     * Sets both a user id and an attendee id. The serverStarAsksToSignIn test shows that a user id
     * alone is refused.
     */
    static void signIn(String attendeeId) {
        UserSession.preferences(RuntimeEnvironment.getApplication()).edit().putString("id", "u1").putString("attendeeid", attendeeId).commit();
    }

    /**
     * Every test passes "0" for myagenda. The sub-session test checks that this value is forwarded
     * to child screens.
     */
    static TCActivity open(String id, String myagenda) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TCActivity.class);
        intent.putExtra(Navigator.EXTRA_SCREEN, SessionDetailFragment.class.getName());
        intent.putExtra("id", id);
        intent.putExtra("isFromAgenda", true);
        intent.putExtra("myagenda", myagenda);
        // setup() takes the activity through create, start and resume, so the fragment's views and
        // loaders exist on return.
        TCActivity activity = Robolectric.buildActivity(TCActivity.class, intent).setup().get();
        // the agenda items (loader 100034) are loaded at the start
        waitFor(() -> activity.findViewById(R.id.pb_loading).getVisibility() == View.GONE);
        return activity;
    }

    /**
     * Runs up to 500 rounds of idling the main looper and sleeping 20 ms, about ten seconds in
     * all. This lets work finishing on other threads post its result back. The final assert fails
     * the test if the condition never came true.
     */
    static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * The star's state is read from its content description, which is either "Add to my agenda" or
     * "Remove from my agenda".
     */
    static String star(TCActivity activity) {
        return activity.findViewById(R.id.iv_agenda).getContentDescription().toString();
    }

    static void tapStar(TCActivity activity) {
        activity.findViewById(R.id.iv_agenda).performClick();
        // Idling runs the work the click posted, such as a dialog or a toast, before the caller
        // asserts on it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String dialogYes() {
        // The title is read before the positive button is clicked, because confirming closes the
        // dialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String text = String.valueOf(((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return text;
    }

    /**
     * Depth-first walk that collects text in layout order. A view that is not VISIBLE is skipped
     * along with all of its children, so hidden labels never appear in the result.
     */
    static List<String> texts(View view, List<String> found) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) found.add(String.valueOf(((TextView) view).getText()));
        if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), found);
        }
        return found;
    }

    static List<String> tags(View root) {
        // Collects only visible text, so a hidden tag container yields an empty list.
        return texts(root.findViewById(R.id.tag_container), new ArrayList<>());
    }

    /**
     * Counts rows in the local agenda table. In server mode the tests count persprog instead.
     */
    static int myAgendaRows(String sessionId) {
        return Database.count("myagenda", "sessionid", sessionId);
    }

    /**
     * Linear scan of the stub's registrations. Both ids are compared as strings, and the method
     * returns false when no entry matches.
     */
    boolean onServer(String attendee, String sessionId) {
        JSONArray entries = server.data.optJSONArray("registrations");
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.optJSONObject(i);
            if (entry.optString("attendeeid").equals(attendee) && entry.optString("sessionid").equals(sessionId)) return true;
        }
        return false;
    }

    @Test
    public void agendaLayoutShowsTheSessionWithItsStarAndCells() {
        signIn("21");
        // Gives session 7 a website, a location, a calendar id, an image served by the stub, and
        // one linked speaker. Each of these should produce a cell.
        sql("UPDATE sessions SET url = 'https://expo.example', locationname = 'Hall A', exported_calendar_id = '55', imageurl = '"
                        + server.baseUrl() + "images/keynote.png' WHERE id = '7'",
                "INSERT INTO speakers (id, eventid, firstname, name) VALUES (5, 1, 'Ann', 'Lee')",
                "INSERT INTO speaker_session VALUES (5, 7)");
        TCActivity activity = open("7", "0");
        // the server's agenda of attendee 21 holds session 7 (seed)
        assertEquals("Remove from my agenda", star(activity));
        // Opening the screen copied the server agenda into persprog. The column argument carries
        // an extra condition that limits the count to attendee 21.
        assertEquals(1, Database.count("persprog", "attendeeid = '21' AND sessionid", "7"));
        TextView name = activity.findViewById(R.id.name);
        assertEquals("Session 7", name.getText().toString());
        assertEquals(android.view.Gravity.CENTER, name.getGravity());
        List<String> cells = texts(activity.findViewById(R.id.container), new ArrayList<>());
        // The list's toString is the failure message, so a failing run shows every collected cell
        // text.
        assertTrue(cells.toString(), cells.containsAll(List.of("Ann Lee", "Website", "Hall A", "Notes", "Remove from calendar", "Photos")));

        ((View) text(activity, "Photos").getParent()).performClick();
        Intent gallery = shadowOf(activity).getNextStartedActivity();
        assertEquals(Gallery.class.getName(), gallery.getComponent().getClassName());
        // Image urls are joined with a trailing comma, even when there is only one image.
        assertEquals(server.baseUrl() + "images/keynote.png,", gallery.getStringExtra("urls"));

        // without an image: the margins and the spacer
        TCActivity plain = open("24", "0");
        assertEquals("Add to my agenda", star(plain));
        assertEquals(View.VISIBLE, plain.findViewById(R.id.empty_view).getVisibility());
    }

    @Test
    public void localStarAddsAndAfterConfirmRemoves() {
        // With agenda_local set, the agenda lives only in the myagenda table and no server call is
        // made.
        setting("agenda_local", "1");
        TCActivity activity = open("22", "0");
        tapStar(activity);
        assertEquals(1, myAgendaRows("22"));
        assertEquals("Remove from my agenda", star(activity));

        // Adding happens at once, but removing needs the confirmation that dialogYes accepts.
        tapStar(activity);
        assertEquals("Remove this session from your agenda?", dialogYes());
        assertEquals(0, myAgendaRows("22"));
        assertEquals("Add to my agenda", star(activity));
    }

    @Test
    public void localStarConflictFullAndRestricted() {
        setting("agenda_local", "1");
        // Session 22 is already in the agenda and overlaps 23. Session 24 is marked full for the
        // second part of the test.
        sql("INSERT INTO myagenda (sessionid, eventid) VALUES ('22', '1')", "UPDATE sessions SET isfull = '1' WHERE id = '24'");
        TCActivity activity = open("23", "0");
        tapStar(activity);
        // Confirming the conflict swaps the sessions: 22 is removed and 23 is added.
        assertEquals("You already have a session at this time. Remove it from your agenda?", dialogYes());
        assertEquals(0, myAgendaRows("22"));
        assertEquals(1, myAgendaRows("23"));
        assertEquals("Remove from my agenda", star(activity));

        // A full session shows the "Full" toast and inserts nothing.
        tapStar(open("24", "0"));
        assertEquals("Full", ShadowToast.getTextOfLatestToast());
        assertEquals(0, myAgendaRows("24"));

        // agenda_restricted blocks every change, even for session 7, which is neither full nor
        // conflicting.
        setting("agenda_restricted", "1");
        tapStar(open("7", "0"));
        assertEquals("You are not allowed to change your agenda.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, myAgendaRows("7"));
    }

    @Test
    public void conflictsAreSessionsOfMyAgendaThatOverlap() {
        // Agenda entries come from both tables: session 7 through myagenda and session 22 through
        // persprog.
        sql("INSERT INTO myagenda (sessionid) VALUES ('7')", "INSERT INTO persprog (sessionid, attendeeid) VALUES ('22', 'a1')");
        AgendaManager agenda = AgendaManager.getInstance();
        // 11:30–12:30 overlaps 22 (11:00–12:00), so 22 is the conflict returned.
        assertEquals("22", agenda.getConflictingSessions("12/03/2025", "11:30", "12:30").get(0).get("id"));
        // The "10h00" time form is accepted. 10:00–11:00 overlaps session 7, which runs to 10:30.
        assertTrue(agenda.hasConflict("12/03/2025", "10h00", "11h00"));
        // 10:30–11:00 only touches 7's end and 22's start. Shared boundaries do not count as a
        // conflict.
        assertFalse(agenda.hasConflict("12/03/2025", "10:30", "11:00"));
        // Same times on another date never conflict.
        assertFalse(agenda.hasConflict("13/03/2025", "09:00", "10:00"));
    }

    @Test
    public void serverStarAddsReloadsMyAgendaAndAfterConfirmRemoves() {
        // agenda_local is not set here, so changes go through the server for attendee a300.
        signIn("a300");
        TCActivity activity = open("22", "0");
        tapStar(activity);
        // The server round trip finishes later. The wait ends once the reloaded persprog holds the
        // new row.
        waitFor(() -> Database.count("persprog", "attendeeid = 'a300' AND sessionid", "22") == 1);
        assertTrue(onServer("a300", "22"));
        assertEquals("Remove from my agenda", star(activity));

        tapStar(activity);
        dialogYes();
        waitFor(() -> Database.count("persprog", "attendeeid = 'a300' AND sessionid", "22") == 0);
        assertFalse(onServer("a300", "22"));
        assertEquals("Add to my agenda", star(activity));
    }

    @Test
    public void serverRefusesAFullSessionAndReplacesAConflictingOne() throws Exception {
        signIn("a300");
        // session 8 holds as many attendees as its capacity (seed)
        TCActivity full = open("8", "0");
        tapStar(full);
        // The server's refusal is written back locally as isfull = '1', and the header tag changes
        // to "Full".
        waitFor(() -> "1".equals(Database.getRow("sessions", "id", "8").get("isfull")));
        assertEquals("This session has reached its maximum capacity.", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("Full"), tags(full.findViewById(R.id.header)));
        assertFalse(onServer("a300", "8"));
        // a server message alone is shown as well
        Loader<Object> add = new Loader<>(full);
        add.registerListener(100021, (loader, data) -> { });
        DataRow answer = new DataRow();
        answer.values.put("message", "Registration closed.");
        ((SessionDetailFragment) full.getFragment()).onLoadFinished(add, answer);
        assertEquals("Registration closed.", ShadowToast.getTextOfLatestToast());

        // a session known to be full is not sent
        sql("UPDATE sessions SET isfull = '1' WHERE id = '24'");
        TCActivity marked = open("24", "0");
        tapStar(marked);
        assertEquals("Full", ShadowToast.getTextOfLatestToast());
        // No result intent is set, because the agenda did not change.
        assertNull(shadowOf(marked).getResultIntent());

        // Registering a300 for 22 directly on the stub makes session 23 conflict on the server
        // side.
        server.data.getJSONArray("registrations").put(new JSONObject().put("attendeeid", "a300").put("sessionid", "22"));
        TCActivity activity = open("23", "0");
        tapStar(activity);
        dialogYes();
        // The star only flips after the server has replaced 22 with 23.
        waitFor(() -> star(activity).equals("Remove from my agenda"));
        assertTrue(onServer("a300", "23"));
        assertFalse(onServer("a300", "22"));
    }

    @Test
    public void serverStarAsksToSignInNeedsAConnectionAndShowsErrors() {
        // With no one signed in, tapping the star opens the login screen instead of changing the
        // agenda.
        TCActivity activity = open("22", "0");
        tapStar(activity);
        assertEquals(Navigator.LOGIN, shadowOf(activity).getNextStartedActivity().getStringExtra(Navigator.EXTRA_SCREEN));

        // signed in, but not as an attendee: the server refuses
        UserSession.preferences(RuntimeEnvironment.getApplication()).edit().putString("id", "u9").commit();
        tapStar(activity);
        // The refusal message is looked for in all visible window text, not as a toast.
        waitFor(() -> texts(activity.getWindow().getDecorView(), new ArrayList<>()).contains("Please sign in to change your agenda."));
        assertEquals("Add to my agenda", star(activity));

        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the screen report the missing connection before any request
        // is made.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        tapStar(activity);
        assertEquals("Please check your internet connection.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void registrationButtonsToggleTheAgenda() {
        setting("agenda_local", "1");
        // Sessions 22 and 24 require registration, and 24 is also full.
        sql("UPDATE sessions SET registrationrequired = '1' WHERE id IN ('22', '24')", "UPDATE sessions SET isfull = '1' WHERE id = '24'");
        TCActivity activity = open("22", "0");
        View register = activity.findViewById(R.id.session_register_button);
        View unregister = activity.findViewById(R.id.session_unregister_button);
        // When registration is required, the star is hidden and the register and unregister
        // buttons take over.
        assertEquals(View.GONE, activity.findViewById(R.id.iv_agenda).getVisibility());
        assertEquals(View.VISIBLE, register.getVisibility());
        assertEquals(View.GONE, unregister.getVisibility());
        assertEquals(List.of("Registration required"), tags(activity.findViewById(R.id.header)));

        register.performClick();
        assertEquals(1, myAgendaRows("22"));
        assertEquals(View.VISIBLE, unregister.getVisibility());
        assertEquals(List.of("Registered"), tags(activity.findViewById(R.id.header)));

        unregister.performClick();
        dialogYes();
        assertEquals(0, myAgendaRows("22"));
        assertEquals(View.VISIBLE, register.getVisibility());
        assertEquals(List.of("Registration required"), tags(activity.findViewById(R.id.header)));

        TCActivity full = open("24", "0");
        assertEquals(List.of("Full"), tags(full.findViewById(R.id.header)));
        assertEquals(View.GONE, full.findViewById(R.id.session_register_button).getVisibility());

        // agenda_locked hides both the register button and the tag row.
        setting("agenda_locked", "1");
        TCActivity locked = open("22", "0");
        assertEquals(View.GONE, locked.findViewById(R.id.session_register_button).getVisibility());
        assertEquals(View.GONE, locked.findViewById(R.id.tag_container).getVisibility());
    }

    @Test
    public void registrationButtonsKeepTheAgendaOnTheServer() {
        signIn("a300");
        // Session 8 is full according to the seed, so registering for it is refused by the server.
        sql("UPDATE sessions SET registrationrequired = '1' WHERE id IN ('8', '22')");
        TCActivity activity = open("22", "0");
        activity.findViewById(R.id.session_register_button).performClick();
        waitFor(() -> onServer("a300", "22") && tags(activity.findViewById(R.id.header)).equals(List.of("Registered")));

        activity.findViewById(R.id.session_unregister_button).performClick();
        dialogYes();
        waitFor(() -> !onServer("a300", "22") && tags(activity.findViewById(R.id.header)).equals(List.of("Registration required")));

        TCActivity full = open("8", "0");
        full.findViewById(R.id.session_register_button).performClick();
        waitFor(() -> tags(full.findViewById(R.id.header)).equals(List.of("Full")));
        assertEquals("This session has reached its maximum capacity.", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Finds views whose text contains the given string and returns the first one. It throws if
     * nothing matches.
     */
    static View text(TCActivity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    static View row(TCActivity activity, String name) {
        // A session row sits two levels above its name label.
        return (View) text(activity, name).getParent().getParent();
    }

    /**
     * A track swatch is a LayerDrawable. Its track_circle layer is a GradientDrawable whose
     * default color is the track color.
     */
    static int circle(View row, int id) {
        LayerDrawable circles = (LayerDrawable) ((ImageView) row.findViewById(id)).getDrawable();
        return ((GradientDrawable) circles.findDrawableByLayerId(R.id.track_circle)).getColor().getDefaultColor();
    }

    @Test
    public void subSessionRowsShowTheirDetailsAndOpenTheirDetail() {
        // Session 31 gets premium status, an extra line, two tracks and a speaker. Session 32
        // requires registration, and 33 is a meeting.
        sql("UPDATE sessions SET locationname = 'Room 2', extraline = 'Sponsored' WHERE id = '31'",
                "UPDATE sessions SET registrationrequired = '1' WHERE id = '32'",
                "UPDATE sessions SET meeting = '1' WHERE id = '33'",
                "INSERT INTO premium VALUES ('31', 'session')",
                "INSERT INTO tracks VALUES ('t1', '1', 'Red', '#FF0000'), ('t2', '1', 'Blue', '#0000FF')",
                "INSERT INTO sessiontracks VALUES ('31', 't1'), ('31', 't2')",
                "INSERT INTO speakers (id, eventid, firstname, name) VALUES (5, 1, 'Ann', 'Lee')",
                "INSERT INTO speaker_session VALUES (5, 31)");
        TCActivity activity = open("30", "0");
        View premium = row(activity, "Session 31");
        TextView extra = premium.findViewById(R.id.tv_session_premium_extra_line);
        assertEquals("Sponsored", extra.getText().toString());
        assertEquals(0xFF5D4037, extra.getCurrentTextColor());
        assertTrue(((TextView) premium.findViewById(R.id.tv_session_date_and_time)).getText().toString().contains(" - "));
        assertEquals("Room 2", ((TextView) premium.findViewById(R.id.tv_session_location)).getText().toString());
        assertEquals("Ann Lee", ((TextView) premium.findViewById(R.id.tv_session_speakers)).getText().toString());
        assertEquals(Color.RED, circle(premium, R.id.track_color1));
        assertEquals(Color.BLUE, circle(premium, R.id.track_color2));
        // With only two tracks, the third swatch is hidden.
        assertEquals(View.GONE, premium.findViewById(R.id.track_color3).getVisibility());
        assertEquals(View.VISIBLE, premium.findViewById(R.id.image_view_star_my_agenda).getVisibility());

        View registration = row(activity, "Session 32");
        assertEquals(List.of("Registration required"), tags(registration));
        // Registration-required rows and meeting rows both hide the star.
        assertEquals(View.GONE, registration.findViewById(R.id.image_view_star_my_agenda).getVisibility());
        View meeting = row(activity, "Session 33");
        assertEquals(View.VISIBLE, meeting.findViewById(R.id.meeting_image).getVisibility());
        assertEquals(View.GONE, meeting.findViewById(R.id.image_view_star_my_agenda).getVisibility());

        premium.performClick();
        // A child detail is started for a result, and it carries isChildAgenda along with the
        // forwarded myagenda value.
        Intent detail = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("31", detail.getStringExtra("id"));
        assertTrue(detail.getBooleanExtra("isFromAgenda", false));
        assertTrue(detail.getBooleanExtra("isChildAgenda", false));
        assertEquals("0", detail.getStringExtra("myagenda"));
    }

    @Test
    public void subSessionStarAddsLocallyOrOnTheServer() {
        setting("agenda_local", "1");
        TCActivity local = open("30", "0");
        ImageView star = row(local, "Session 31").findViewById(R.id.image_view_star_my_agenda);
        // The row's star writes to myagenda at once, because agenda_local is on.
        star.performClick();
        assertEquals(1, myAgendaRows("31"));
        assertEquals("Remove from my agenda", star.getContentDescription().toString());

        // Switching to server mode and signing in. A new screen is opened for the second half of
        // the test.
        setting("agenda_local", "0");
        signIn("a300");
        TCActivity online = open("30", "0");
        row(online, "Session 32").findViewById(R.id.image_view_star_my_agenda).performClick();
        waitFor(() -> onServer("a300", "32"));
        waitFor(() -> Database.count("persprog", "attendeeid = 'a300' AND sessionid", "32") == 1);
    }

    @Test
    public void backReportsTheAgendaResult() {
        setting("agenda_local", "1");
        TCActivity unchanged = open("22", "0");
        unchanged.onBackPressed();
        // 6989 is the result code reported on back. Refresh is false because nothing changed.
        assertEquals(6989, shadowOf(unchanged).getResultCode());
        assertFalse(shadowOf(unchanged).getResultIntent().getBooleanExtra("AGENDA_KEY_REFRESH_DATA", true));
        assertTrue(unchanged.isFinishing());

        TCActivity changed = open("22", "0");
        tapStar(changed);
        // The result intent is set as soon as the star changes, before back is pressed.
        assertTrue(shadowOf(changed).getResultIntent().getBooleanExtra("AGENDA_KEY_STATUS", false));
        tapStar(changed);
        dialogYes();
        changed.onBackPressed();
        // After adding and then removing, refresh is true and the final status is false.
        assertTrue(shadowOf(changed).getResultIntent().getBooleanExtra("AGENDA_KEY_REFRESH_DATA", false));
        assertFalse(shadowOf(changed).getResultIntent().getBooleanExtra("AGENDA_KEY_STATUS", true));
    }

    @Test
    public void resultsOfAChildScreenArePassedOn() {
        TCActivity activity = open("30", "0");
        row(activity, "Session 31").performClick();
        Intent child = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A 6989 result from the child is passed on unchanged, extras included.
        shadowOf(activity).receiveResult(child, 6989, new Intent().putExtra("AGENDA_KEY_REFRESH_DATA", true));
        assertEquals(6989, shadowOf(activity).getResultCode());
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("AGENDA_KEY_REFRESH_DATA", false));

        // Code 415 with no data sets linktomodule from the Agenda launcher title and this
        // session's id 30, and closes the screen.
        shadowOf(activity).receiveResult(child, 415, null);
        assertEquals(415, shadowOf(activity).getResultCode());
        assertEquals("/launcherId:Agenda/detailId:30", shadowOf(activity).getResultIntent().getStringExtra("linktomodule"));
        assertTrue(activity.isFinishing());
    }
}
