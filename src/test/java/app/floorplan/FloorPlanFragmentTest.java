/*
 * Robolectric tests for the floor plan screen. Each test opens TCActivity on the floor plan, waits
 * for the map image served by the event server, then checks markers, routes, group labels,
 * filters, image swaps on zoom and reloads across the lifecycle. The server is created in setUp
 * but started only after the first activity is built, and the serving flag tells tearDown whether
 * there is anything to stop. Positions are given in map units and turned into screen points
 * through a map scale of 2 and the image view's matrix. Marker checks compare that point with the
 * marker's tip, its bottom centre, within 1 px.
 */
package app.floorplan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.views.PathDrawer;
import com.melvovio.app.views.imageviewtouch.ImageViewTouch;
import com.melvovio.app79247924.R;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import database.Database;
import stubs.EventServer;

@RunWith(RobolectricTestRunner.class)
public class FloorPlanFragmentTest {

    private EventServer server;
    /**
     * Set by the first open() that starts the server. Later opens reuse the running server.
     */
    private boolean serving;
    /**
     * controller, activity and map are replaced by every open(), so tests that open twice assert
     * against the latest screen only.
     */
    private ActivityController<TCActivity> controller;
    private TCActivity activity;
    private ImageViewTouch map;

    @Before
    public void setUp() throws Exception {
        // Only constructed here. open() starts it once the first screen exists.
        server = new EventServer(0, "stubs/seed.json");
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("server_url", server.baseUrl()).commit();
        for (String statement : new String(Files.readAllBytes(Paths.get("stubs/floorplan-data.sql")), "UTF-8").split(";\\s*\n")) {
            Database.getDatabase().execSQL(statement);
        }
    }

    @After
    public void tearDown() {
        if (serving) server.stop();
    }

    private void open(String... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TCActivity.class).putExtra(Navigator.EXTRA_SCREEN, Navigator.FLOORPLAN);
        // Extras are read as key/value pairs, so an odd count throws
        // ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        open(intent);
    }

    /** Opens the screen with the intent that Navigator's opening (navigate or openWithTitle) starts. */
    private void opened(Intent extras, String title, boolean forFilter) {
        // forFilter chooses openWithTitle over navigate. The intent Navigator started on the
        // application is read back and opened, so the test sees exactly the extras Navigator adds.
        if (forFilter) Navigator.openWithTitle(RuntimeEnvironment.getApplication(), extras, Navigator.FLOORPLAN, title);
        else Navigator.navigate(RuntimeEnvironment.getApplication(), extras, Navigator.FLOORPLAN, title);
        open(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    private void open(Intent intent) {
        controller = Robolectric.buildActivity(TCActivity.class, intent).setup();
        activity = controller.get();
        map = activity.findViewById(R.id.floorplan);
        // images come once the screen is laid out, as over a network
        if (!serving) serving = server.start() != null;
        // After the drawable appears, 300 ms more of idling lets the work that follows the load
        // run before the test asserts.
        waitFor(() -> map.getDrawable() != null);
        idle(300);
    }

    private void waitFor(BooleanSupplier condition) {
        // The bound is 20 s of SystemClock uptime, and each idle(20) pass moves the main looper on
        // by 20 ms.
        for (long end = SystemClock.uptimeMillis() + 20000; !condition.getAsBoolean() && SystemClock.uptimeMillis() < end; ) idle(20);
        // Checked once more so that a timeout fails the test instead of returning quietly.
        assertTrue(condition.getAsBoolean());
    }

    private static void idle(long ms) {
        // Works in 20 ms steps using integer division, so idle(300) makes 15 steps and any value
        // under 20 does nothing. The 10 ms real sleep per step gives background loads time to
        // progress.
        for (int i = 0; i < ms / 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** A point in map units on the screen: mapScale is 2 (a 1200-unit map high, a 600 px bitmap). */
    private float[] onScreen(float x, float y) {
        // Divides by the map scale of 2 to reach bitmap pixels, then applies the view matrix;
        // (640, 240) becomes bitmap point (320, 120) before the matrix moves it on screen.
        float[] point = {x / 2, y / 2};
        map.getImageViewMatrix().mapPoints(point);
        return point;
    }

    private static void assertTipAt(float[] point, View marker) {
        // The tip is the horizontal centre and the bottom edge of the marker's translated box,
        // compared within 1 px.
        assertEquals(point[0], marker.getTranslationX() + marker.getMeasuredWidth() / 2f, 1);
        assertEquals(point[1], marker.getTranslationY() + marker.getMeasuredHeight(), 1);
    }

    private void tap(float[] point) {
        // Down at time 0 and up at 10 ms on the same point, so the map sees a tap, not a drag.
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, point[0], point[1], 0));
        map.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, point[0], point[1], 0));
    }

    private ViewGroup container(int id) {
        return activity.findViewById(id);
    }

    private static View find(ViewGroup group, String text) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches case-insensitively on contained text, so a short string such
        // as "1" matches any label that contains it. Only the first hit is returned.
        group.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return found.isEmpty() ? null : found.get(0);
    }

    private Intent started() {
        // Removes the intent it returns, so each started screen can be read once.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * The centre pixel tells which image tier is on screen without relying on the drawable's
     * identity.
     */
    private int centrePixel() {
        Bitmap bitmap = ((BitmapDrawable) map.getDrawable()).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    @Test
    public void opensTheRootMapAndSwapsImagesAsTheZoomPassesEachStep() {
        open("eventid", "1");
        assertEquals("Floor plan", activity.getSupportActionBar().getTitle());
        Bitmap bitmap = ((BitmapDrawable) map.getDrawable()).getBitmap();
        // The root map loads as a 900 x 600 bitmap, and the search and navigate buttons show while
        // the clear-filter button is hidden.
        assertEquals(Arrays.asList(900, 600), Arrays.asList(bitmap.getWidth(), bitmap.getHeight()));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.openNavigate).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.openSearch).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.clearFilter).getVisibility());
        assertEquals(0xFFEEEEEE, centrePixel());

        // At zoom 2 the image stays the same. At 2.5 a different image loads, seen as a new centre
        // colour.
        map.zoomTo(2f, 0, 0);
        idle(300);
        assertEquals(0xFFEEEEEE, centrePixel());
        map.zoomTo(2.5f, 0, 0);
        float[] values = new float[9], before = new float[9];
        map.getImageViewMatrix().getValues(before);
        waitFor(() -> centrePixel() == 0xFFFFF8E1);
        map.getImageViewMatrix().getValues(values);
        // The matrix read before the swap equals the one after it, so the new image takes the old
        // one's place without moving the view.
        assertTrue(Arrays.equals(before, values));
        map.zoomTo(1.5f, 0, 0);
        // Zooming back to 1.5 brings back the first image.
        waitFor(() -> centrePixel() == 0xFFEEEEEE);
    }

    @Test
    public void sizesTheImageByTheScreenLessTheBannerWhenMemoryAllows() {
        ActivityManager manager = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        // A 256 memory class together with an ad row for the stored event id gives the case where
        // the banner is subtracted from the space for the image.
        shadowOf(manager).setMemoryClass(256);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("eventid", "1").commit();
        Database.getDatabase().execSQL("INSERT INTO ad (id, eventid) VALUES ('1', '1')");
        open("eventid", "1");
        // (470 - 45 - 100) * 1.5 = 487 px square, the 300 x 200 image fitted inside
        assertEquals(325, map.getDrawable().getIntrinsicHeight());
    }

    @Test
    public void aTapSelectsShowsAndCentresTheNearestMarkerWhichFollowsPanAndZoom() {
        // Makes the screen draw pins from the given asset, which loads as a 20 x 13 bitmap.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("navigationMarker", "images/upper.png").commit();
        open("eventid", "1");
        ViewGroup markers = container(R.id.markerscontainer);

        // A tap near the keynote shows its marker. A tap at (320, 320) replaces it with the single
        // nearest exhibitor's marker.
        tap(onScreen(640, 240));
        assertNotNull(find(markers, "Opening keynote"));
        tap(onScreen(320, 320));
        assertEquals(1, markers.getChildCount());
        ViewGroup marker = (ViewGroup) markers.getChildAt(0);
        assertEquals("Acme Robotics", ((TextView) marker.getChildAt(0)).getText().toString());
        Bitmap pin = ((BitmapDrawable) ((ImageView) marker.getChildAt(1)).getDrawable()).getBitmap();
        assertEquals(Arrays.asList(20, 13), Arrays.asList(pin.getWidth(), pin.getHeight()));
        idle(1100);
        // After the 1.1 s centring, the selected marker's tip sits at the middle of the view.
        assertTipAt(new float[]{map.getWidth() / 2f, map.getHeight() / 2f}, marker);

        map.zoomTo(1.8f, 0, 0);
        // After zooming, the marker follows the map and stays on its place at (300, 300).
        assertTipAt(onScreen(300, 300), marker);
    }

    @Test
    public void argumentsShowAnExhibitorASessionOrGroups() {
        // For a map id the title is that map's name, and an exhibitor argument centres the view on
        // that exhibitor's marker.
        open("eventid", "1", "mapid", "2", "exhibitorid", "3");
        assertEquals("Upper floor", activity.getSupportActionBar().getTitle());
        idle(1100);
        assertTipAt(new float[]{map.getWidth() / 2f, map.getHeight() / 2f}, container(R.id.markerscontainer).getChildAt(0));
        assertNotNull(find(container(R.id.markerscontainer), "Cloud Nine Software"));

        open("eventid", "1", "sessionid", "1");
        assertNotNull(find(container(R.id.markerscontainer), "Opening keynote"));

        // Group ids come as a string list extra. Members of group 11 are labelled where they
        // stand, non-members are left out, and a view with the text "1" sits at (1600, 200).
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TCActivity.class).putExtra(Navigator.EXTRA_SCREEN, Navigator.FLOORPLAN)
                .putExtra("eventid", "1").putStringArrayListExtra("groupid", new ArrayList<>(Arrays.asList("11")));
        open(intent);
        ViewGroup groups = container(R.id.groupcontainer);
        assertTipAt(onScreen(300, 300), (View) find(groups, "Acme Robotics").getParent());
        assertNull(find(groups, "Blue Ocean Foods"));
        assertTipAt(onScreen(1600, 200), find(groups, "1"));
    }

    @Test
    public void theSessionDetailsLocationCellOpensTheMapUnfilteredOnTheSession() {
        // Opened through navigate rather than openWithTitle, so no filter is active. The title
        // comes from map 1's name, not the "Hall A" passed in.
        opened(new Intent().putExtra("eventid", "1").putExtra("mapid", "1").putExtra("sessionid", "1"), "Hall A", false);
        assertEquals("Exhibition hall", activity.getSupportActionBar().getTitle());
        assertEquals(View.GONE, activity.findViewById(R.id.clearFilter).getVisibility());
        idle(1100);
        assertTipAt(new float[]{map.getWidth() / 2f, map.getHeight() / 2f}, container(R.id.markerscontainer).getChildAt(0));
        assertNotNull(find(container(R.id.markerscontainer), "Opening keynote"));
    }

    @Test
    public void navigatesTheShortestRouteBetweenPickedExhibitors() {
        // The launcher id is carried into the analytics event checked further down.
        open("eventid", "1", "launcherid", "7201");
        activity.findViewById(R.id.openNavigate).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.routepicker).getVisibility());
        TextView start = activity.findViewById(R.id.start), end = activity.findViewById(R.id.end);

        activity.findViewById(R.id.from).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // The start picker uses request code 101 and the end picker 102, and both receive the map
        // width of 1800.
        assertEquals(101, picker.requestCode);
        assertEquals(Navigator.EXHIBITOR_PICKER, picker.intent.getStringExtra(Navigator.EXTRA_SCREEN));
        assertEquals(1800, picker.intent.getIntExtra("mapwidth", 0));
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("id", "1"));
        assertEquals("Acme Robotics", start.getText().toString());

        activity.findViewById(R.id.navigate).performClick();
        // With only a start chosen, navigating shows the alert that no route could be calculated.
        assertEquals(activity.getString(R.string.floorplan_alert_message_route_could_not_be_calculated), message(ShadowDialog.getLatestDialog()));

        activity.findViewById(R.id.to).performClick();
        picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(102, picker.requestCode);
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("id", "2"));
        assertEquals("Blue Ocean Foods", end.getText().toString());

        activity.findViewById(R.id.navigate).performClick();
        // Pin A lands on the start exhibitor and pin B on the end one.
        assertTipAt(onScreen(300, 300), container(R.id.routeacontainer).getChildAt(0));
        assertTipAt(onScreen(1500, 900), container(R.id.routebcontainer).getChildAt(0));
        assertTrue(Analytics.instance.events.contains("navigateonfloorplan|launcher|7201|1;2"));
        // pin A, points 1, 2, 5, 4 (not the longer way by 3), pin B
        float[][] ends = {onScreen(300, 400), onScreen(900, 400), onScreen(1500, 400), onScreen(1500, 1000), onScreen(1500, 900)};
        // A plain Canvas is drawn into so ShadowCanvas records each line. The count must equal the
        // number of segments, with no extra lines.
        Canvas canvas = new Canvas();
        ((PathDrawer) activity.findViewById(R.id.pathdrawer)).draw(canvas);
        ShadowCanvas drawn = shadowOf(canvas);
        assertEquals(ends.length, drawn.getLinePaintHistoryCount());
        for (int i = 0; i < ends.length; i++) {
            assertEquals(ends[i][0], drawn.getDrawnLine(i).stopX, 0.5);
            assertEquals(ends[i][1], drawn.getDrawnLine(i).stopY, 0.5);
        }

        // Clearing the start empties its text and removes both route pins.
        activity.findViewById(R.id.clearStart).performClick();
        assertEquals("", start.getText().toString());
        assertEquals(0, container(R.id.routeacontainer).getChildCount() + container(R.id.routebcontainer).getChildCount());
    }

    @Test
    public void aRouteWithoutPathsShowsTheAlertAndOneOffThisMapOffersTheStartsMap() {
        // Adds exhibitor 6 in the far corner at a routing point of its own, so it has no path to
        // the others.
        Database.getDatabase().execSQL("INSERT INTO exhibitors (id, eventid, mapid, name, x1, y1) VALUES ('6', '1', '1', 'Far Corner', '100', '1150')");
        Database.getDatabase().execSQL("INSERT INTO indoor_routing_points (id, eventid, mapid, x, y) VALUES ('99', '1', '1', '100', '1150')");
        open("eventid", "1");
        // Route 1 to 6 cannot be computed, and route 3 to 5 has neither end on this map.
        String[][] routes = {{"1", "6"}, {"3", "5"}};
        for (String[] route : routes) {
            activity.findViewById(R.id.from).performClick();
            shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().putExtra("id", route[0]));
            activity.findViewById(R.id.to).performClick();
            shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().putExtra("id", route[1]));
            activity.findViewById(R.id.navigate).performClick();
        }
        // Dialogs are taken in the order they were shown, one per route.
        AlertDialog[] dialogs = ShadowDialog.getShownDialogs().stream().map(d -> (AlertDialog) d).toArray(AlertDialog[]::new);
        assertEquals(activity.getString(R.string.floorplan_alert_message_route_could_not_be_calculated), message(dialogs[0]));
        assertEquals("Neither place is on this map. Go to Upper floor?", message(dialogs[1]));

        // Accepting opens the floor plan on map 2, carrying both ids and using that map's name as
        // the filter title.
        dialogs[1].getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent intent = started();
        assertEquals(Arrays.asList(Navigator.FLOORPLAN, "2", "3", "5", "Upper floor"), Arrays.asList(intent.getStringExtra(Navigator.EXTRA_SCREEN),
                intent.getStringExtra("mapid"), intent.getStringExtra("startId"), intent.getStringExtra("endId"), intent.getStringExtra(Navigator.EXTRA_FILTER_TITLE)));
    }

    @Test
    public void restoresTheRouteFromTheArgumentsWithAnArrowToTheOtherMap() {
        // The start, 1, lies on the other map and the end, 3, on map 2, so pin B marks the end
        // here at (600, 600).
        open("eventid", "1", "mapid", "2", "startId", "1", "endId", "3");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.routepicker).getVisibility());
        assertEquals("Acme Robotics", ((TextView) activity.findViewById(R.id.start)).getText().toString());
        assertTipAt(onScreen(600, 600), container(R.id.routebcontainer).getChildAt(0));
        View arrow = container(R.id.routeacontainer).getChildAt(0);
        // Pin A's container holds an arrow at (1600, 250) labelled with the other map's name.
        // Clicking it opens map 1 with the same start and end ids.
        assertTipAt(onScreen(1600, 250), arrow);
        assertNotNull(find(container(R.id.routeacontainer), "Exhibition hall"));

        arrow.performClick();
        Intent intent = started();
        assertEquals(Arrays.asList("1", "1", "3"), Arrays.asList(intent.getStringExtra("mapid"), intent.getStringExtra("startId"), intent.getStringExtra("endId")));
    }

    @Test
    public void theGroupFilterShowsThePickedGroupsAndClearingItReopensThePicker() {
        // The picker's saved selection, which the filtered screen reads to know which groups to
        // show.
        activityPrefs().edit().putString("selecteditems", ",group:11").commit();
        opened(new Intent().putExtra("eventid", "1").putExtra("doNotRemoveSelection", true), "Robotics", true);
        assertEquals("Robotics", activity.getSupportActionBar().getTitle());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.clearFilter).getVisibility());
        ViewGroup groups = container(R.id.groupcontainer);
        assertNotNull(find(groups, "Acme Robotics"));
        assertTipAt(onScreen(1600, 200), find(groups, "1"));
        // each resume draws the groups afresh
        controller.pause().resume();
        // Counting children after two resumes shows each resume replaces the group views instead
        // of adding to them.
        int drawn = groups.getChildCount();
        controller.pause().resume();
        assertEquals(drawn, groups.getChildCount());

        activity.findViewById(R.id.openSearch).performClick();
        Intent intent = started();
        // Search opens the category picker with typeid 10 for the current map 1.
        assertEquals(Arrays.asList(Navigator.CATEGORY_PICKER, "10", "1"), Arrays.asList(intent.getStringExtra(Navigator.EXTRA_SCREEN), intent.getStringExtra("typeid"), intent.getStringExtra("mapid")));

        // The "1" label at (1600, 200) opens map 2 with the same groups and that map's name as the
        // filter title.
        tap(onScreen(1600, 200));
        intent = started();
        assertEquals("2", intent.getStringExtra("mapid"));
        assertEquals(Arrays.asList("11"), intent.getStringArrayListExtra("groupid"));
        assertEquals("Upper floor", intent.getStringExtra(Navigator.EXTRA_FILTER_TITLE));

        activity.findViewById(R.id.clearFilter).performClick();
        // Clearing empties the saved selection, reopens the picker and finishes this screen.
        assertEquals("", activityPrefs().getString("selecteditems", null));
        assertEquals(Navigator.CATEGORY_PICKER, started().getStringExtra(Navigator.EXTRA_SCREEN));
        assertTrue(activity.isFinishing());
    }

    private static android.content.SharedPreferences activityPrefs() {
        // The preferences file shared with the picker, named "multiplechoice".
        return RuntimeEnvironment.getApplication().getSharedPreferences("multiplechoice", Context.MODE_PRIVATE);
    }

    @Test
    public void leavingDropsTheImageAndComingBackReloadsItUnlessAPickerWasOpen() {
        open("eventid", "1");
        // Staying paused for 1.2 s drops the image. Resuming loads it again.
        controller.pause();
        idle(1200);
        assertNull(map.getDrawable());
        controller.resume();
        waitFor(() -> map.getDrawable() != null);
        // back within the second: the image, reloaded, stays
        controller.pause().resume();
        idle(1200);
        assertNotNull(map.getDrawable());

        // Opening a picker before pausing keeps the image loaded while the screen is paused.
        activity.findViewById(R.id.from).performClick();
        controller.pause();
        idle(1200);
        assertNotNull(map.getDrawable());
    }
}
