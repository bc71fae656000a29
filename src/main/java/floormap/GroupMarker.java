/*
 * Marks a child map on its parent's plan. applyGroups opens that child map on the floor plan
 * screen, titled with the marker's label.
 */
package floormap;

import android.content.Intent;

import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.Navigator;

import java.util.ArrayList;

import app.floorplan.FloorPlanFragment;

/**
 * A map placed on the shown one (a hall on the site plan): a map row whose x and y are its place
 * on its parent map.
 */
public class GroupMarker extends MapMarker {

    public final String mapId;
    private final String eventId;

    public GroupMarker(FloorPlanFragment fragment, DataRow map, float scale) {
        super(fragment, map, "x", "y", "title", scale);
        // The child map's own id and event, kept so that applyGroups can open it later.
        mapId = map.getString("id");
        eventId = map.getString("eventid");
    }

    /**
     * Opens its map showing the exhibitors of the given groups.
     */
    public void applyGroups(ArrayList<String> groupIds) {
        Intent intent = new Intent();
        intent.putExtra("eventid", eventId);
        intent.putExtra("mapid", mapId);
        // doNotRemoveSelection is sent on every open, but groupid only when there are groups; a
        // null or empty list opens the map without that extra.
        intent.putExtra("doNotRemoveSelection", true);
        if (groupIds != null && !groupIds.isEmpty()) {
            intent.putStringArrayListExtra("groupid", groupIds);
        }
        Navigator.openWithTitle(fragment.getActivity(), intent, Navigator.FLOORPLAN, label);
    }
}
