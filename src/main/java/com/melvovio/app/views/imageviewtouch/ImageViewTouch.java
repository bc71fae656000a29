/*
 * Turns touch gestures into the base class's zoom and pan. A pinch multiplies the current zoom by
 * the gesture's scale factor about its focus, and a drag moves the image by the scrolled distance.
 * Both detectors see every event.
 */
package com.melvovio.app.views.imageviewtouch;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * The zoomable image: pinch zooms, dragging pans.
 */
public class ImageViewTouch extends ImageViewTouchBase {

    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;

    public ImageViewTouch(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // A pinch factor of 1.25 at zoom 2 asks for zoom 2.5; zoomTo then clamps the
                // request to the allowed range.
                zoomTo(getScale() * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Scrolls are ignored while a pinch is running, so moving two fingers does not
                // also pan the image.
                if (scaleDetector.isInProgress()) return false;
                // GestureDetector gives the distances as old position minus new, so they are
                // negated to move the image with the finger.
                panBy(-distanceX, -distanceY);
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // Returning true for every event keeps the rest of each gesture coming to this view.
        return true;
    }
}
