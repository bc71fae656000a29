/*
 * Runs three queries in turn on its own thread and passes all the markers to the listener in one
 * list: exhibitors, then sessions, then child maps. The listener has to move to the main thread
 * before it touches any views.
 */
package floormap;

import com.melvovio.app.utils.DataRow;

import java.util.ArrayList;

import app.floorplan.FloorPlanFragment;
import database.Database;

/**
 * Loads the markers of a map off the main thread: its placed exhibitors and sessions, and the
 * maps placed on it. The listener is called on the loading thread.
 */
public class MarkerLoader extends Thread {

    public interface OnMarkersLoaded {
        void onMarkersLoaded(ArrayList<MapMarker> markers);
    }

    private final FloorPlanFragment fragment;
    private final OnMarkersLoaded listener;
    private final String mapId, eventId;
    private final float scale;

    public MarkerLoader(FloorPlanFragment fragment, OnMarkersLoaded listener, String mapId, String eventId, float scale) {
        this.fragment = fragment;
        this.listener = listener;
        this.mapId = mapId;
        this.eventId = eventId;
        this.scale = scale;
    }

    @Override
    public void run() {
        ArrayList<MapMarker> markers = new ArrayList<>();
        // Rows with x1 = '0' and y1 = '0' are left out, so an unplaced exhibitor gets no marker; a
        // row with only one coordinate at zero is still placed.
        for (DataRow row : Database.rawQuery("SELECT * FROM exhibitors WHERE mapid = ? AND eventid = ? AND NOT (x1 = '0' AND y1 = '0')", mapId, eventId)) {
            markers.add(new ExhibitorMarker(fragment, row, "x1", "y1", scale));
        }
        // Sessions follow the same rule, using the xpos and ypos columns.
        for (DataRow row : Database.rawQuery("SELECT * FROM sessions WHERE mapid = ? AND eventid = ? AND NOT (xpos = '0' AND ypos = '0')", mapId, eventId)) {
            markers.add(new SessionMarker(fragment, row, "xpos", "ypos", scale));
        }
        // Every child map is included, with no check on its position.
        for (DataRow row : Database.rawQuery("SELECT * FROM map WHERE parentId = ? AND eventid = ?", mapId, eventId)) {
            markers.add(new GroupMarker(fragment, row, scale));
        }
        // A null mapId or eventId makes every query return nothing, so the listener then receives
        // an empty list.
        listener.onMarkersLoaded(markers);
    }
}
