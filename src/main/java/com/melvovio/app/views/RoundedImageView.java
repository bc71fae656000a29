/*
 * Clips an ImageView's drawing to the shape chosen by setIconType. The clip path is rebuilt from
 * the current size on every draw, so it follows resizing.
 */
package com.melvovio.app.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that shows its image cut to a circle, or to a square with rounded corners.
 */
public class RoundedImageView extends ImageView {

    private final Path clip = new Path();
    private int iconType;

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 0 (the default) cuts the image to a circle, 1 to a square with rounded corners.
     */
    public void setIconType(int iconType) {
        this.iconType = iconType;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth(), height = getHeight();
        // The path object is reused between draws, so it must be reset here, or earlier shapes
        // would add to the clip.
        clip.reset();
        if (iconType == 1) {
            // Each corner radius is an eighth of its side: a 64 by 48 view gets radii of 8 and 6.
            clip.addRoundRect(0, 0, width, height, width / 8, height / 8, Path.Direction.CW);
        } else {
            // Any type other than 1 gets a circle, centred in the view, whose radius is half the
            // shorter side.
            clip.addCircle(width / 2, height / 2, Math.min(width, height) / 2, Path.Direction.CW);
        }
        // The clip has to be in place before super.onDraw paints the image, or it would not affect
        // the image.
        canvas.clipPath(clip);
        super.onDraw(canvas);
    }
}
