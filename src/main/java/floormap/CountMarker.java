/*
 * Shows a number as a coloured badge at a map point. The point and the count are packed into a row
 * for MapMarker, and the marker's view is replaced with the badge.
 */
package floormap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import app.floorplan.FloorPlanFragment;
import localization.LocalizedStrings;

/**
 * A badge with a count at a point in map coordinates.
 */
public class CountMarker extends MapMarker {

    public CountMarker(FloorPlanFragment fragment, float x, float y, float scale, int count) {
        // x and y pass through MapMarker's division by scale like any row's coordinates, so they
        // must be given in map units.
        super(fragment, point(x, y, String.valueOf(count)), "x", "y", "label", scale);
    }

    @Override
    protected View createView(Context context, Bitmap bitmap) {
        TextView badge = new TextView(context);
        badge.setText(label);
        badge.setTextColor(Color.WHITE);
        badge.setBackgroundColor(LocalizedStrings.getColor("navigationColor"));
        // The padding is in raw pixels, not dp.
        badge.setPadding(8, 2, 8, 2);
        return badge;
    }
}
