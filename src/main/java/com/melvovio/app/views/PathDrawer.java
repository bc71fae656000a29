/*
 * Draws the route as straight segments over a zoomable floor plan. A caller passes the route and
 * the shown map's id through setPath, the image's current matrix through setMatrix and the
 * bitmap's scale through setInitScale, and each setter redraws the view. onDraw divides each point
 * by the scale and then maps it through the matrix to view coordinates.
 */
package com.melvovio.app.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.melvovio.app.utils.DisplayUtils;

import java.util.List;

import floormap.RouteGraph.RoutePoint;
import localization.LocalizedStrings;

/**
 * Draws a route over the floor plan: a line between each two points of the route that lie on the
 * shown map. Route points are in map coordinates; the initial scale brings them to the image's
 * pixels and the image's matrix to the screen.
 */
public class PathDrawer extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private List<RoutePoint> path;
    private String mapId;
    private Matrix matrix;
    private float initScale = 1f;

    public PathDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(LocalizedStrings.getColor("navigationColor"));
        paint.setStrokeWidth(DisplayUtils.dpToPx(4, context));
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setPath(List<RoutePoint> path, String mapId) {
        this.path = path;
        this.mapId = mapId;
        invalidate();
    }

    public void setMatrix(Matrix matrix) {
        this.matrix = matrix;
        invalidate();
    }

    public void setInitScale(float initScale) {
        this.initScale = initScale;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn before setPath has been called; a route of fewer than two points also
        // draws nothing, because the loop starts at the second point.
        if (path == null) return;
        for (int i = 1; i < path.size(); i++) {
            RoutePoint from = path.get(i - 1), to = path.get(i);
            // A hop between maps leaves a gap rather than a line across the plan, since both ends
            // must lie on the shown map.
            if (from.mapId.equals(mapId) && to.mapId.equals(mapId)) {
                // With initScale 2, a point at map (400, 300) lands at bitmap pixel (200, 150);
                // with no matrix it is drawn there.
                float[] line = {from.x / initScale, from.y / initScale, to.x / initScale, to.y / initScale};
                if (matrix != null) matrix.mapPoints(line);
                canvas.drawLine(line[0], line[1], line[2], line[3], paint);
            }
        }
    }
}
