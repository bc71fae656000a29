/*
 * Places an exhibitor row at its xKey and yKey columns, labelled by its name column.
 */
package floormap;

import com.melvovio.app.utils.DataRow;

import app.floorplan.FloorPlanFragment;

/**
 * An exhibitor's stand, labelled with its name.
 */
public class ExhibitorMarker extends MapMarker {

    public ExhibitorMarker(FloorPlanFragment fragment, DataRow exhibitor, String xKey, String yKey, float scale) {
        super(fragment, exhibitor, xKey, yKey, "name", scale);
    }
}
