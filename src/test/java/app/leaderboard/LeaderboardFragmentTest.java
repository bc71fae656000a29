/*
 * Runs the leaderboard screen under Robolectric against an EventServer built from stubs/seed.json,
 * whose base URL is saved as the server_url preference before each test. Each test fills the
 * server's registrants with seed, then calls open, which starts TCActivity on LeaderboardFragment
 * so the first load runs during setup. The tests then check the header's top three, the list below
 * it, paging, the current user's row, the offline toast and taps. Server answers reach the screen
 * through the paused main looper, so await and settle alternate real sleeps with advancing that
 * looper; without them posted results would never run.
 */
package app.leaderboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.Analytics;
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
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import session.UserSession;
import stubs.EventServer;

@RunWith(RobolectricTestRunner.class)
public class LeaderboardFragmentTest {

    /**
     * Replaced before every test, so registrants written by seed never carry into the next test.
     */
    private EventServer server;
    /**
     * Set by open; a second open in one test replaces it, and every view helper then reads the new
     * activity.
     */
    private TCActivity activity;

    @Before
    public void startServer() throws Exception {
        // The URL is committed before any activity starts, so the fragment's first request already
        // goes to this server.
        server = new EventServer(0, "stubs/seed.json").start();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("server_url", server.baseUrl()).commit();
    }

    @After
    public void stopServer() {
        // Runs even when a test fails, so the next test's server starts without this one still
        // running.
        server.stop();
    }

    /** count registrants r0, r1, ... with 1000, 990, ... points, so ri holds Position i + 1. */
    private void seed(int count) throws Exception {
        JSONArray registrants = new JSONArray();
        for (int i = 0; i < count; i++) {
            // Only r1 gets an image URL, so slot 2 in the header shows a picture and every other
            // registrant falls back to initials; with count 6 the points run 1000, 990 down to
            // 950.
            registrants.put(new JSONObject().put("id", "r" + i).put("firstname", "First" + i).put("name", "Last" + i)
                    .put("points", 1000 - 10 * i).put("imageurl", i == 1 ? "images/registrant_teal.png" : ""));
        }
        // Replaces the whole array, so seed(0) after seed(2) leaves no registrants at all.
        server.data.put("registrants", registrants);
    }

    /**
     * Tries up to 1000 rounds, about ten real seconds: the sleep lets background threads finish,
     * and idleFor moves the main looper 20 ms on so posted callbacks and delayed posts run. It
     * never fails on timeout; the caller's next assertion reports it.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        // Runs whatever was posted in the round that made the condition true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Gives work that should not happen a second to show. */
    private static void settle() throws InterruptedException {
        // Always runs all 100 rounds, about one real second and two seconds of looper time, with
        // no condition to stop early.
        for (int i = 0; i < 100; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    private LeaderboardFragment open() throws Exception {
        // The launcher id L7 ends up in the analytics event checked by the first test.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TCActivity.class)
                .putExtra(Navigator.EXTRA_SCREEN, LeaderboardFragment.class.getName()).putExtra("launcherid", "L7");
        // setup() carries the activity through create, start and resume, so the fragment's first
        // load starts here.
        activity = Robolectric.buildActivity(TCActivity.class, intent).setup().get();
        // The loading view going to GONE is the sign the first answer has been shown.
        await(() -> view(R.id.view_loading).getVisibility() == View.GONE);
        return (LeaderboardFragment) activity.getFragment();
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private RecyclerView list() {
        return (RecyclerView) view(R.id.rv_leader);
    }

    /**
     * child indexes the rows laid out right now, not adapter positions, so after scrolling rank(0)
     * is the first visible row.
     */
    private String rank(int child) {
        return ((TextView) list().getChildAt(child).findViewById(R.id.tv_rank)).getText().toString();
    }

    private String firstListRank() {
        return rank(0);
    }

    @Test
    public void showsTheTopThreeInTheHeaderAndTheRestInTheList() throws Exception {
        // Six registrants: r0 to r2 fill the header, and r3 to r5 fill the list as ranks 4 to 6.
        seed(6);
        open();
        assertEquals("First0 Last0", text(R.id.tv_name1));
        assertEquals("1000pt", text(R.id.tv_point1));
        // The initials come from the first letters of First0 and Last0.
        assertEquals("FL", text(R.id.tv_profile_initial1));
        assertEquals(View.GONE, view(R.id.iv_profile_picture1).getVisibility());
        assertEquals("First1 Last1, rank 2, 990 points", view(R.id.view_profile_pic2).getContentDescription());
        assertEquals("980pt", text(R.id.tv_point3));
        // The picture loads after the text is shown, so the test waits for a drawable.
        await(() -> ((ImageView) view(R.id.iv_profile_picture2)).getDrawable() != null);
        assertNotNull(((ImageView) view(R.id.iv_profile_picture2)).getDrawable());
        assertEquals(View.VISIBLE, view(R.id.view_leader_board).getVisibility());
        // 6 registrants minus the 3 in the header leaves 3 rows.
        assertEquals(3, list().getAdapter().getItemCount());
        assertEquals("4", firstListRank());
        assertTrue(Analytics.instance.events.contains("launcher|L7|leaderboardv2"));
    }

    @Test
    public void oneToThreeRowsShowTheInstructionAndNoRowsTheEmptyView() throws Exception {
        // With two registrants the header holds r0 and r1 while the list is empty, so the empty
        // view shows instead of the board.
        seed(2);
        open();
        assertEquals("First1 Last1", text(R.id.tv_name2));
        assertEquals(View.VISIBLE, view(R.id.view_empty).getVisibility());
        assertEquals(View.GONE, view(R.id.view_leader_board).getVisibility());
        assertTrue(text(R.id.tv_message).startsWith("Take part in the event"));
        // Reopening after seed(0) shows the empty view with a blank first slot.
        seed(0);
        open();
        assertEquals(View.VISIBLE, view(R.id.view_empty).getVisibility());
        assertEquals("", text(R.id.tv_name1));
    }

    @Test
    public void firstLoadScrollsToTheCurrentUserFarDownAndHighlightsTheRow() throws Exception {
        // Twenty-eight registrants give a list of 25 rows, long enough that row 17 lies off the
        // first screen.
        seed(28);
        UserSession.preferences(RuntimeEnvironment.getApplication()).edit().putString("id", "r20").commit();
        open();
        await(() -> list().getChildCount() > 0);
        // the user's entries index 20 is adapter position 17; the row above it comes first
        assertEquals(16, ((LinearLayoutManager) list().getLayoutManager()).findFirstVisibleItemPosition());
        View userRow = list().findViewHolderForAdapterPosition(17).itemView;
        // Only the current user's row takes premiumCellBgColor; the row above it, laid out first,
        // stays white.
        assertEquals(RuntimeEnvironment.getApplication().getColor(R.color.premiumCellBgColor), ((ColorDrawable) userRow.getBackground()).getColor());
        assertEquals(Color.WHITE, ((ColorDrawable) list().getChildAt(0).getBackground()).getColor());

        // r6 is index 6, adapter position 3, and the list is expected to stay at its start.
        UserSession.preferences(RuntimeEnvironment.getApplication()).edit().putString("id", "r6").commit();
        open();
        await(() -> list().getChildCount() > 0);
        assertEquals(0, ((LinearLayoutManager) list().getLayoutManager()).findFirstVisibleItemPosition());
    }

    private void drag(int distance) {
        RecyclerView list = list();
        long time = SystemClock.uptimeMillis();
        float x = list.getWidth() / 2f, y = list.getHeight() - 5;
        // Presses near the bottom edge, so dragging upward scrolls the list toward its end.
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        // The first 50 px move starts the drag; the next move then scrolls by distance.
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_MOVE, x, y - 50, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_MOVE, x, y - 50 - distance, 0));
        // Ends with ACTION_CANCEL rather than ACTION_UP, so no fling follows and the list moves
        // only as far as it was dragged.
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 200, MotionEvent.ACTION_CANCEL, x, y - 50 - distance, 0));
    }

    private void awaitFirstListRank(String rank) throws InterruptedException {
        await(() -> list().getChildCount() > 0 && firstListRank().equals(rank));
    }

    @Test
    public void draggingToTheEndLoadsFromTheLastPositionAndRefreshFrom25AboveTheFirstRow() throws Exception {
        // Ninety registrants leave 87 list rows, more than the first load shows, so reaching the
        // end has more to load.
        seed(90);
        LeaderboardFragment fragment = open();
        await(() -> list().getChildCount() > 0);
        drag(100000);
        // After the drag to the end and the load it starts, the first laid-out row shows rank 28.
        awaitFirstListRank("28");
        assertEquals("28", firstListRank());
        drag(200);
        settle();
        // a drag short of the end loads nothing, so the list stays scrolled
        assertTrue(((LinearLayoutManager) list().getLayoutManager()).findFirstVisibleItemPosition() > 0);
        drag(100000);
        awaitFirstListRank("52");
        assertEquals("52", firstListRank());
        assertEquals("First0 Last0", text(R.id.tv_name1));
        // r1, who has a picture, takes slot 1 from r0, shown by initials
        server.data.getJSONArray("registrants").getJSONObject(1).put("points", 2000);
        // Called directly, the same path a pull-to-refresh would take.
        fragment.onRefresh();
        // the page from Position 27 (52 - 25) ends at 51, shown stacked from the end
        await(() -> rank(list().getChildCount() - 1).equals("51"));
        assertEquals("51", rank(list().getChildCount() - 1));
        assertEquals("First1 Last1", text(R.id.tv_name1));
        // Slot 1 now holds r1, whose picture replaces the initials.
        assertEquals(View.GONE, view(R.id.tv_profile_initial1).getVisibility());
    }

    @Test
    public void offlineTheConnectionToastShowsOnce() throws Exception {
        seed(6);
        LeaderboardFragment fragment = open();
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app's connectivity check report that it is offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        fragment.onRefresh();
        await(() -> ShadowToast.shownToastCount() > 0);
        // A second refresh while still offline; settle gives a second toast time to appear, and
        // the count must stay at 1.
        fragment.onRefresh();
        settle();
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("Please check your internet connection.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tapsOpenTheAttendeeDetailUnlessLoginIsRequired() throws Exception {
        seed(5);
        open();
        view(R.id.tv_profile_initial1).performClick();
        // With no loginmode saved, tapping the slot 1 initials starts no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // With loginmode open, tapping r1's picture in slot 2 opens r1's attendee detail.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("loginmode", "open").commit();
        view(R.id.iv_profile_picture2).performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Navigator.ATTENDEE_DETAIL, detail.getStringExtra(Navigator.EXTRA_SCREEN));
        assertEquals("r1", detail.getStringExtra("id"));
        assertEquals("Attendee", detail.getStringExtra(Navigator.EXTRA_TITLE));

        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("loginmode", "loginenabled").commit();
        UserSession.preferences(RuntimeEnvironment.getApplication()).edit().putString("id", "r0").commit();
        await(() -> list().getChildCount() > 0);
        // seed(5) leaves r3 and r4 in the list, so child 1 is r4.
        list().getChildAt(1).performClick();
        assertEquals("r4", shadowOf(activity).getNextStartedActivity().getStringExtra("id"));
    }

    @Test
    public void theInfoItemOpensTheInfoScreen() throws Exception {
        seed(4);
        open();
        shadowOf(activity).clickMenuItem(77);
        Intent info = shadowOf(activity).getNextStartedActivity();
        assertEquals(Navigator.INFO, info.getStringExtra(Navigator.EXTRA_SCREEN));
        assertEquals("Info", info.getStringExtra(Navigator.EXTRA_TITLE));
    }
}
