/*
 * Marks where a route crosses to another map, labelled with that map's title. A tap opens that map
 * on the floor plan screen with the same start and end ids.
 */
package floormap;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.view.ViewGroup;

import com.melvovio.app.utils.Navigator;

import app.floorplan.FloorPlanFragment;
import database.Database;

/**
 * Where a route leaves the shown map (or comes in): an arrow at a point in map coordinates,
 * labelled with the map on the other side, which a tap opens with the same route.
 */
public class RouteSegment extends MapMarker {

    private final String mapId, eventId, startId, endId;

    public RouteSegment(FloorPlanFragment fragment, float x, float y, float scale, String mapId, String eventId, String startId, String endId) {
        // The title is queried in the constructor, so building a segment reads the database; with
        // no matching map row, the label is empty.
        super(fragment, point(x, y, Database.getRow("map", "id", mapId).getString("title", "")), "x", "y", "label", scale);
        this.mapId = mapId;
        this.eventId = eventId;
        this.startId = startId;
        this.endId = endId;
        // Selected from the start, so its view always shows the label above the image.
        select();
    }

    @Override
    public void draw(ViewGroup container, Bitmap bitmap, Matrix matrix) {
        super.draw(container, bitmap, matrix);
        // The listener is set after super.draw has created the view, so it applies only to the
        // view built by this call.
        view.setOnClickListener(v -> {
            Intent intent = new Intent();
            intent.putExtra("eventid", eventId);
            intent.putExtra("mapid", mapId);
            intent.putExtra("startId", startId);
            intent.putExtra("endId", endId);
            intent.putExtra("doNotRemoveSelection", true);
            Navigator.openWithTitle(fragment.getActivity(), intent, Navigator.FLOORPLAN, label);
        });
    }
}
