/*
 * Hands the session row and its x and y column keys to MapMarker with the label key fixed to
 * "name", so callers choose only which columns hold the coordinates.
 */
package floormap;

import com.melvovio.app.utils.DataRow;

import app.floorplan.FloorPlanFragment;

/**
 * A session's room, labelled with the session's name.
 */
public class SessionMarker extends MapMarker {

    public SessionMarker(FloorPlanFragment fragment, DataRow session, String xKey, String yKey, float scale) {
        super(fragment, session, xKey, yKey, "name", scale);
    }
}
