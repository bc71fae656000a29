/*
 * A marker reads its point from a row once and converts it to bitmap pixels. draw builds the
 * marker's view, tags it with the marker and adds it to a container, and updateMatrix moves the
 * view whenever the image's matrix changes. Subclasses change the view through createView or add
 * click handling in draw. select only affects views built after it, and release drops the view
 * before it is removed.
 */
package floormap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvovio.app.utils.DataRow;

import app.floorplan.FloorPlanFragment;

/**
 * A marker on the floor plan at a row's point. The row holds map coordinates; divided by the
 * map's scale they give the point on the map's bitmap, which the image's matrix brings to the
 * screen. It is drawn as its image with its tip at the point, under its label once selected.
 */
public class MapMarker {

    protected final FloorPlanFragment fragment;
    public final float x, y;
    protected final String label;
    protected View view;
    private boolean selected;

    public MapMarker(FloorPlanFragment fragment, DataRow row, String xKey, String yKey, String labelKey, float scale) {
        this.fragment = fragment;
        // With scale 2, a row x of 400 gives bitmap x 200; the stored value must parse as a float.
        x = Float.parseFloat(row.getString(xKey, "0")) / scale;
        y = Float.parseFloat(row.getString(yKey, "0")) / scale;
        label = row.getString(labelKey, "");
    }

    /**
     * Builds a row with only x, y and label, so subclasses that have a bare point can use the row
     * constructor with those keys.
     */
    protected static DataRow point(float x, float y, String label) {
        DataRow row = new DataRow();
        row.values.put("x", String.valueOf(x));
        row.values.put("y", String.valueOf(y));
        row.values.put("label", label);
        return row;
    }

    public void draw(ViewGroup container, Bitmap bitmap, Matrix matrix) {
        view = createView(container.getContext(), bitmap);
        // The tag lets a tapped view lead back to its marker; release clears it.
        view.setTag(this);
        container.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        updateMatrix(matrix);
    }

    protected View createView(Context context, Bitmap bitmap) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(android.view.Gravity.CENTER_HORIZONTAL);
        // The label is added only if select was called before this view was built.
        if (selected) {
            TextView text = new TextView(context);
            text.setText(label);
            text.setTextColor(Color.BLACK);
            text.setBackgroundColor(Color.WHITE);
            layout.addView(text);
        }
        ImageView image = new ImageView(context);
        image.setImageBitmap(bitmap);
        image.setContentDescription(label);
        layout.addView(image);
        return layout;
    }

    /**
     * Puts the drawn marker's tip at its point under the matrix (null: the identity).
     */
    public void updateMatrix(Matrix matrix) {
        if (view == null) return;
        float[] point = {x, y};
        if (matrix != null) matrix.mapPoints(point);
        // The view is measured without limits so its size is known before the container lays it
        // out.
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        // The view is centred on the point horizontally with its bottom edge at the point: a 40 by
        // 60 view for point (100, 200) is moved to (80, 140).
        view.setTranslationX(point[0] - view.getMeasuredWidth() / 2f);
        view.setTranslationY(point[1] - view.getMeasuredHeight());
    }

    public void select() {
        selected = true;
    }

    /**
     * Lets go of the drawn view, which is about to be removed.
     */
    public void release() {
        if (view != null) view.setTag(null);
        view = null;
    }

    public float distanceTo(float x, float y) {
        // Distance in bitmap pixels, since x and y were divided by scale; the given point must be
        // in the same units.
        return (float) Math.hypot(this.x - x, this.y - y);
    }
}
