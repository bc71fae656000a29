/*
 * Runs the post detail screen under Robolectric against an EventServer from stubs/seed.json,
 * logged in as r1, Ann Lee. open starts TCActivity with a post id and a share flag and waits until
 * the post's data view shows. The tests then check what the post shows, paging of its comments,
 * likes, replies, sharing, reports, links and the result sent back. Background answers reach the
 * views only when the main looper runs, which waitFor does while polling. The server's lists are
 * read after actions to see what the app sent, and are edited mid-test so the next request sees
 * new data.
 */
package com.melvovio.app.modules.activityFeed1;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.ViewUtils;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import database.Database;
import session.UserSession;
import stubs.EventServer;

@RunWith(RobolectricTestRunner.class)
public class PostDetailFragmentTest {

    /**
     * The seed holds this post as a Twitter post: it has no initial, shows View on Twitter and its
     * like and reply stay disabled.
     */
    private static final String TWEET = "1790001";
    private final Application app = RuntimeEnvironment.getApplication();
    private EventServer server;
    private TCActivity activity;

    @Before
    public void setUp() throws Exception {
        server = new EventServer(0, "stubs/seed.json").start();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("server_url", server.baseUrl()).commit();
        // Ann Lee becomes the liker's name and r1 the UserId in likes and reports; one test clears
        // these to act logged out.
        UserSession.preferences(app).edit().putString("id", "r1").putString("firstname", "Ann").putString("name", "Lee").commit();
    }

    @After
    public void tearDown() {
        server.stop();
        // the app's database outlives a test
        Database.getDatabase().delete("activityfeedsettings", null, null);
    }

    /**
     * KEY_EXTRA_DATA carries the post id and shareEnabled decides whether sharing is offered.
     */
    private void open(String postId, boolean shareEnabled) {
        Intent intent = new Intent(app, TCActivity.class).putExtra(Navigator.EXTRA_SCREEN, PostDetailFragment.class.getName())
                .putExtra("KEY_EXTRA_DATA", postId).putExtra("shareEnabled", shareEnabled);
        activity = Robolectric.buildActivity(TCActivity.class, intent).setup().get();
        waitFor(() -> view(R.id.view_data).getVisibility() == View.VISIBLE);
    }

    /**
     * Up to 1000 rounds: the main looper moves 10 ms on, then a 10 ms real sleep lets background
     * work go on. Unlike a plain poll it asserts at the end, so a condition never met fails the
     * test; an interrupt becomes an AssertionError so callers need no throws clause.
     */
    private void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
            SystemClock.sleep(0);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(condition.getAsBoolean());
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private int commentCount() {
        RecyclerView.Adapter<?> adapter = ((RecyclerView) view(R.id.rv_comments)).getAdapter();
        // Before the first answer arrives there is no adapter, which counts as zero comments.
        return adapter == null ? 0 : adapter.getItemCount();
    }

    private void clickLink(String link) {
        TextView view = (TextView) view(R.id.tv_post_text);
        Spanned text = (Spanned) view.getText();
        // Uses the first occurrence of the text, and the span covering it must be exactly one
        // ClickableSpan; the link text is the failure message.
        int start = text.toString().indexOf(link);
        ClickableSpan[] spans = text.getSpans(start, start + link.length(), ClickableSpan.class);
        assertEquals(link, 1, spans.length);
        spans[0].onClick(view);
    }

    private Intent nextScreen(String screen) {
        // Takes the intent off the queue of started activities, so each call checks the next one
        // in order.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen, intent.getStringExtra(Navigator.EXTRA_SCREEN));
        return intent;
    }

    private void addComments(String postId, int count) throws Exception {
        for (int i = 0; i < count; i++) {
            // Comment ids run n0 to n(count minus 1), all children of postId.
            server.list("comments").put(new JSONObject().put("PostId", "n" + i).put("ParentId", postId).put("FirstName", "C" + i));
        }
    }

    /**
     * Unlike a cancelled drag this one ends with ACTION_UP, so the list may fling; then 100 ms of
     * looper time passes.
     */
    private void drag(View view, int fromY, int toY) {
        long time = SystemClock.uptimeMillis();
        // For drag(view, 150, -3000) the y values are 150, -1425, -3000, -3000; a falling y
        // scrolls toward the end, a rising one back toward the start.
        int[] ys = {fromY, fromY + (toY - fromY) / 2, toY, toY};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 4; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + 100 * i, actions[i], 20, ys[i], 0));
        }
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @Test
    public void showsThePostThenItsComments() {
        open("p1", false);
        assertEquals("Maja Berg", text(R.id.tv_name));
        assertEquals("MB", text(R.id.tv_initial));
        assertTrue(text(R.id.tv_post_text).startsWith("Q&A on #android at https://example.com/talk \u2013 it's in Hall A."));
        assertEquals("Hall A, Berlin", text(R.id.tv_location));
        assertEquals("2", text(R.id.tv_like));
        assertEquals("2", text(R.id.tv_reply));
        assertEquals(View.VISIBLE, view(R.id.tv_post_time).getVisibility());
        waitFor(() -> commentCount() == 2);
        // a portrait picture is loaded as a square as wide as the screen less 40dp
        ImageView image = (ImageView) view(R.id.iv_post_image);
        waitFor(() -> image.getDrawable() instanceof BitmapDrawable);
        // The expected height is the screen width less 40dp turned into pixels.
        int width = activity.getResources().getDisplayMetrics().widthPixels - ViewUtils.dpToPx(40);
        assertEquals(width, ((BitmapDrawable) image.getDrawable()).getBitmap().getHeight());

        open(TWEET, false);
        assertEquals("devconf", text(R.id.tv_name));
        assertEquals(View.GONE, view(R.id.tv_initial).getVisibility());
        assertEquals("View on Twitter", text(R.id.tv_social));
        assertEquals(View.VISIBLE, view(R.id.view_on_social).getVisibility());
        assertTrue(!view(R.id.view_like).isEnabled() && !view(R.id.view_reply).isEnabled());
    }

    @Test
    public void activityFeedSettingsHideLikesAndComments() {
        // Both flags are set for event 1; tearDown deletes the row again so later tests see likes
        // and comments.
        Database.getDatabase().execSQL("INSERT INTO activityfeedsettings (eventid, disable_likes, disable_comments) VALUES (?, ?, ?)", new Object[]{"1", "1", "1"});
        open("p1", false);
        assertEquals(View.GONE, view(R.id.view_like).getVisibility());
        assertEquals(View.GONE, view(R.id.view_reply).getVisibility());
    }

    @Test
    public void pagesCommentsOnScrollAndRefreshesFromTheStart() throws Exception {
        // 23 comments: the first page brings 20 and the drag to the end brings the other 3.
        addComments(TWEET, 23);
        open(TWEET, false);
        waitFor(() -> commentCount() == 20);
        drag(view(R.id.rv_comments), 150, -3000);
        waitFor(() -> commentCount() == 23);
        // the end gives an empty page; asked for again later, it brings what came since
        drag(view(R.id.rv_comments), 20, 150);
        drag(view(R.id.rv_comments), 150, -3000);
        // Lets a second of uptime pass so the empty answer is in before the late comment is added.
        long answered = SystemClock.uptimeMillis() + 1000;
        waitFor(() -> SystemClock.uptimeMillis() >= answered);
        server.list("comments").put(new JSONObject().put("PostId", "n23").put("ParentId", TWEET).put("FirstName", "Late"));
        drag(view(R.id.rv_comments), 20, 150);
        drag(view(R.id.rv_comments), 150, -3000);
        waitFor(() -> commentCount() == 24);

        server.list("posts").getJSONObject(1).put("PostText", "Doors open at 10");
        ((PostDetailFragment) activity.getFragment()).onRefresh();
        // Refresh reloads the post and restarts the comments at the first page, so the count drops
        // back to 20.
        waitFor(() -> commentCount() == 20 && text(R.id.tv_post_text).equals("Doors open at 10"));
    }

    @Test
    public void aPageAskedForAgainWhileLoadingIsLoadedOnce() throws Exception {
        addComments(TWEET, 23);
        open(TWEET, false);
        waitFor(() -> commentCount() == 20);
        RecyclerView list = (RecyclerView) view(R.id.rv_comments);
        // Both drags to the end happen while this thread holds the monitor of server; afterwards
        // the page of three must arrive once, giving 23 rows and not 26.
        synchronized (server) {
            drag(list, 150, -3000);
            drag(list, 20, 150);
            drag(list, 150, -3000);
        }
        waitFor(() -> commentCount() >= 23);
        // 500 ms more of looper time gives any second load of the page a chance to show.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(23, commentCount());
    }

    @Test
    public void likeGoesToTheServerAndUpdatesCountIconAndLikers() throws Exception {
        open("p1", false);
        // Two likes: the last liker is named and the other one is counted.
        assertEquals("Cleo Park and 1 others", text(R.id.tv_like_detail));
        view(R.id.view_like).performClick();
        waitFor(() -> text(R.id.tv_like).equals("3"));
        assertEquals(1f, view(R.id.iv_like).getAlpha(), 0);
        assertEquals("Ann Lee and 2 others", text(R.id.tv_like_detail));
        // The new like is appended as the third entry, index 2, carrying r1.
        assertEquals("r1", server.list("posts").getJSONObject(0).getJSONArray("likes").getJSONObject(2).getString("id"));
    }

    @Test
    public void likersLineNamesTheLastLikerAndCountsTheOthers() throws Exception {
        // No likes at all hides the likers line.
        server.list("posts").getJSONObject(0).put("likes", new JSONArray());
        open("p1", false);
        assertEquals(View.GONE, view(R.id.view_detail).getVisibility());
        view(R.id.view_like).performClick();
        waitFor(() -> text(R.id.tv_like).equals("1"));
        assertEquals("Ann Lee", text(R.id.tv_like_detail));
        view(R.id.view_like).performClick();
        waitFor(() -> text(R.id.tv_like).equals("0"));
        assertEquals(View.GONE, view(R.id.view_detail).getVisibility());
        // Alpha is 1 for a liked post and 0.2 once the like is taken back.
        assertEquals(0.2f, view(R.id.iv_like).getAlpha(), 0);
    }

    @Test
    public void replyOpensTheCommentsScreenAndItsResultAddsTheComment() {
        open("p1", false);
        waitFor(() -> commentCount() == 2);
        view(R.id.view_reply).performClick();
        Intent comments = nextScreen(Navigator.COMMENTS);
        assertEquals("p1", comments.getStringExtra("KEY_EXTRA_DATA"));
        assertEquals(1, comments.getIntExtra("KEY_SCREEN_TYPE", 0));
        assertEquals(0, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        // Delivers what the comments screen returns: the new comment as JSON, which adds one row
        // and raises the reply count from 2 to 3.
        shadowOf(activity).receiveResult(comments, Activity.RESULT_OK, new Intent().putExtra("type", "KEY_COMMENT_SUCCESS")
                .putExtra("KEY_EXTRA_DATA", "{\"PostId\":\"c9\",\"FirstName\":\"Ann\",\"PostText\":\"Me too\"}"));
        assertEquals("3", text(R.id.tv_reply));
        assertEquals(3, commentCount());
    }

    @Test
    public void shareAsksForStorageThenSharesTheAddressWithTheImage() {
        open("p1", true);
        shadowOf(activity).clickMenuItem(77);
        assertEquals(77, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Drops whatever was started so far, so the intent read after granting is the share.
        shadowOf(activity).getNextStartedActivity();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(77, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{0, 0});
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text is the server's base URL followed by the post's path for event 1.
        assertEquals(server.baseUrl() + "activityfeed2/event/1/post/p1", share.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(share.getParcelableExtra(Intent.EXTRA_STREAM) instanceof Uri);

        // The share button in the layout starts a share as well.
        view(R.id.ll_share).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
    }

    @Test
    public void reportsThePostAndAComment() throws Exception {
        open("p1", false);
        view(R.id.iv_report_abuse_post).performClick();
        // Item 0 of the post's report dialog sends the reason spam.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        waitFor(() -> "Thank you. The report was sent.".equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> commentCount() == 2 && ((RecyclerView) view(R.id.rv_comments)).getChildCount() == 2);
        ((RecyclerView) view(R.id.rv_comments)).getChildAt(1).findViewById(R.id.image_view_show_report_dialog_comments).performClick();
        // Child 1 is comment c2, and item 2 of its dialog sends the reason other.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        waitFor(() -> server.data.optJSONArray("reports").length() == 2);
        assertEquals("{\"ItemId\":\"p1\",\"UserId\":\"r1\",\"Reason\":\"spam\"}", server.list("reports").getJSONObject(0).toString());
        assertEquals("{\"ItemId\":\"c2\",\"UserId\":\"r1\",\"Reason\":\"other\"}", server.list("reports").getJSONObject(1).toString());
    }

    @Test
    public void linksOpenWhatTheyName() {
        open("p1", false);
        clickLink("#android");
        Intent feed = nextScreen(ActivityFeedFragment.class.getCanonicalName());
        // A hashtag on an app post opens the feed filtered by the tag, passed without its #.
        assertEquals("KEY_SOURCE_HASHTAG", feed.getStringExtra("type"));
        assertEquals("android", feed.getStringExtra("KEY_EXTRA_DATA"));
        clickLink("https://example.com/talk");
        assertEquals(Uri.parse("https://example.com/talk"), shadowOf(activity).getNextStartedActivity().getData());
        clickLink("info@example.com");
        assertEquals(Uri.parse("mailto:info@example.com"), shadowOf(activity).getNextStartedActivity().getData());
        clickLink("+1 555 123 4567");
        assertEquals(Intent.ACTION_DIAL, shadowOf(activity).getNextStartedActivity().getAction());
        clickLink("@Anna_Maria_Lund");
        assertEquals("r7", nextScreen(Navigator.ATTENDEE_DETAIL).getStringExtra("id"));
        // @Ode matches no attendee, so only an error toast shows.
        clickLink("@Ode");
        assertEquals("Something went wrong. Please try again.", ShadowToast.getTextOfLatestToast());
        view(R.id.tv_like_detail).performClick();
        assertEquals("p1", nextScreen(Navigator.LIKES).getStringExtra("KEY_EXTRA_DATA"));
        view(R.id.tv_name).performClick();
        assertEquals("r5", nextScreen(Navigator.ATTENDEE_DETAIL).getStringExtra("id"));
        view(R.id.iv_post_image).performClick();
        assertEquals("images/post_portrait.png", nextScreen(Navigator.IMAGE).getStringExtra("KEY_IMAGE_URL"));

        open(TWEET, false);
        clickLink("#devconf");
        // On the Twitter post a hashtag opens the tag's page on Twitter instead.
        assertEquals(Uri.parse("https://twitter.com/hashtag/devconf"), shadowOf(activity).getNextStartedActivity().getData());
        view(R.id.view_on_social).performClick();
        assertEquals(Uri.parse("https://twitter.com/devconf/status/" + TWEET), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void backReturnsTheChangedCountsOnlyAfterAChange() {
        open("p1", false);
        activity.onBackPressed();
        // Nothing changed, so the activity gives back RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());

        open("p1", false);
        view(R.id.view_like).performClick();
        waitFor(() -> text(R.id.tv_like).equals("3"));
        activity.onBackPressed();
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("KEY_UPDATE_POST", result.getStringExtra("type"));
        assertEquals("3", result.getStringExtra("KEY_LIKE_COUNT"));
        assertEquals("1", result.getStringExtra("KEY_POST_LIKED_BY_USER"));
        // Only the like changed, so no comment count comes back.
        assertNull(result.getStringExtra("KEY_COMMENT_COUNT"));
    }

    @Test
    public void loggedOutLikeReplyShareAndMentionsDoNothingButTell() throws Exception {
        UserSession.preferences(app).edit().clear().commit();
        open("p1", true);
        for (int id : new int[]{R.id.view_like, R.id.view_reply, R.id.ll_share}) {
            // Cleared before each click so the latest toast belongs to this click.
            ShadowToast.reset();
            view(id).performClick();
            assertEquals("This needs an internet connection and a logged-in user.", ShadowToast.getTextOfLatestToast());
        }
        clickLink("@Anna_Maria_Lund");
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The server still holds the two seeded likes, so the logged-out click sent no like.
        assertEquals(2, server.list("posts").getJSONObject(0).getJSONArray("likes").length());
    }
}
