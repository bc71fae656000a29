/*
 * Every change to the shown image goes through applyMatrix, which combines baseMatrix and
 * suppMatrix, sets the result on the view and informs the listeners. baseMatrix is rebuilt from
 * the view and drawable sizes on every layout and every new drawable. zoomTo, panBy and panTo
 * change only suppMatrix, and zoomTo and panBy then recentre the image so it stays in view.
 */
package com.melvovio.app.views.imageviewtouch;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that shows its drawable through two matrices: a base matrix that fits the drawable
 * into the view, and the user's zoom and pan on top of it. The zoom is relative to the fitted
 * image (1 = fitted). Listeners hear of every change of the resulting matrix and of the zoom.
 */
public class ImageViewTouchBase extends ImageView {

    public interface OnMatrixChangedListener {
        void onMatrixChanged(Matrix matrix);
    }

    public interface OnZoomChangedListener {
        void onZoomChanged(float zoom);
    }

    /**
     * Used whenever setImageDrawable is given a maximum below 1, including the -1 that the
     * one-argument form passes.
     */
    private static final float DEFAULT_MAX_ZOOM = 8f;

    private final Matrix baseMatrix = new Matrix();
    private final Matrix suppMatrix = new Matrix();
    private float maxZoom = DEFAULT_MAX_ZOOM;
    /**
     * The zoom last reported, so the zoom listener hears only of real changes; an image at the
     * fitted size reports nothing.
     */
    private float lastZoom = 1f;
    private boolean fitToScreen;
    private OnMatrixChangedListener matrixListener;
    private OnZoomChangedListener zoomListener;
    /**
     * Kept so that a new pan can cancel one that is still running.
     */
    private ValueAnimator panAnimator;

    public ImageViewTouchBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        // setImageMatrix only takes effect under the MATRIX scale type.
        setScaleType(ScaleType.MATRIX);
    }

    public void setOnMatrixChangedListener(OnMatrixChangedListener listener) {
        matrixListener = listener;
    }

    public void setOnZoomChangedListener(OnZoomChangedListener listener) {
        zoomListener = listener;
    }

    /**
     * true: the base matrix enlarges a small image to fill the view; false: it only shrinks.
     */
    public void setFitToScreen(boolean fitToScreen) {
        this.fitToScreen = fitToScreen;
        // The layout pass that follows runs onLayout, which rebuilds the base matrix with the new
        // setting.
        requestLayout();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        // Resets zoom and pan and takes the default maximum zoom, since -1 is below 1.
        setImageDrawable(drawable, true, null, -1);
    }

    /**
     * reset: the zoom and pan start anew, from initialMatrix when one is given; otherwise they are
     * kept, so a drawable of another resolution shows at the same place. maxZoom below 1 takes
     * the default.
     */
    public void setImageDrawable(Drawable drawable, boolean reset, Matrix initialMatrix, float maxZoom) {
        // The superclass call must come first so that updateBaseMatrix measures the new drawable.
        super.setImageDrawable(drawable);
        if (reset) {
            suppMatrix.reset();
            if (initialMatrix != null) suppMatrix.set(initialMatrix);
        }
        this.maxZoom = maxZoom < 1 ? DEFAULT_MAX_ZOOM : maxZoom;
        updateBaseMatrix();
    }

    /**
     * The matrix from the drawable's pixels to the view: the base matrix, then zoom and pan.
     */
    public Matrix getImageViewMatrix() {
        // A new matrix is built on each call, so callers can keep or change it without affecting
        // the view's matrices.
        Matrix matrix = new Matrix(baseMatrix);
        // postConcat applies suppMatrix after baseMatrix, so zoom and pan act in view pixels on
        // the already fitted image.
        matrix.postConcat(suppMatrix);
        return matrix;
    }

    public float getScale() {
        float[] values = new float[9];
        suppMatrix.getValues(values);
        // Only the x scale is read; zoomTo scales both axes alike, so this value stands for the
        // zoom.
        return values[Matrix.MSCALE_X];
    }

    /**
     * Zooms to scale (between 1 and the maximum) about the view point (x, y).
     */
    public void zoomTo(float scale, float x, float y) {
        // delta is the factor from the current zoom to the clamped target. At zoom 2, a target of
        // 10 with maximum 8 gives 8 / 2 = 4, and a target of 0.5 gives 1 / 2 = 0.5, back to the
        // fitted size.
        float delta = Math.max(1f, Math.min(maxZoom, scale)) / getScale();
        // Scaling about (x, y) keeps the image point under the focus in the same place.
        suppMatrix.postScale(delta, delta, x, y);
        center();
        applyMatrix();
    }

    /**
     * Moves the image by (dx, dy) view pixels over durationMs, from where a pan still under way
     * has got to.
     */
    public void panTo(final float dx, final float dy, double durationMs) {
        // A running pan stops where it is, and the new pan continues from there instead of jumping
        // to the old target.
        if (panAnimator != null) panAnimator.cancel();
        ValueAnimator animator = panAnimator = ValueAnimator.ofFloat(0f, 1f).setDuration((long) durationMs);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            // The fraction applied so far, so each frame adds only the new part: fractions 0.3
            // then 0.7 move by 30% then 40% of (dx, dy). Moves made by panBy or zoomTo in the
            // meantime are kept.
            private float done;

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float fraction = (float) animation.getAnimatedValue();
                suppMatrix.postTranslate(dx * (fraction - done), dy * (fraction - done));
                done = fraction;
                // Unlike panBy, the animated move is not recentred, so it is not held within the
                // view's edges.
                applyMatrix();
            }
        });
        animator.start();
    }

    /**
     * Moves the image by (dx, dy) view pixels, keeping it on screen: centred where it is smaller
     * than the view, else with no margin at its edges.
     */
    protected void panBy(float dx, float dy) {
        suppMatrix.postTranslate(dx, dy);
        center();
        applyMatrix();
    }

    private void center() {
        Drawable drawable = getDrawable();
        if (drawable == null) return;
        // Maps the drawable's bounds into view coordinates through the current combined matrix.
        RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        getImageViewMatrix().mapRect(rect);
        // One offset per axis puts the image back in place; with no drawable, suppMatrix is left
        // untouched.
        suppMatrix.postTranslate(offset(rect.left, rect.right, getWidth()), offset(rect.top, rect.bottom, getHeight()));
    }

    private static float offset(float start, float end, int size) {
        // An image smaller than the view is centred: 300 wide in a 500-wide view starting at 50
        // gives 100 - 50 = 50, so it ends up starting at 100. A larger image with an edge pulled
        // inside is pushed back: a start of 20 gives -20, and an end of 480 in a 500-wide view
        // gives 20.
        if (end - start < size) return (size - (end - start)) / 2 - start;
        if (start > 0) return -start;
        if (end < size) return size - end;
        return 0;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The view's size is only known after layout, so the fit is recomputed each time.
        updateBaseMatrix();
    }

    private void updateBaseMatrix() {
        baseMatrix.reset();
        Drawable drawable = getDrawable();
        // Without a drawable or a size, the base matrix stays the identity.
        if (drawable != null && getWidth() > 0 && getHeight() > 0) {
            float width = drawable.getIntrinsicWidth(), height = drawable.getIntrinsicHeight();
            // A 2000 by 1000 image in a 500 by 500 view scales by min(0.25, 0.5) = 0.25 to 500 by
            // 250, then moves down by (500 - 250) / 2 = 125 so it is centred.
            float scale = Math.min(getWidth() / width, getHeight() / height);
            // Without fitToScreen, a 200 by 100 image in that view stays at scale 1 instead of
            // growing by 2.5.
            if (!fitToScreen) scale = Math.min(scale, 1f);
            baseMatrix.postScale(scale, scale);
            baseMatrix.postTranslate((getWidth() - width * scale) / 2, (getHeight() - height * scale) / 2);
        }
        applyMatrix();
    }

    private void applyMatrix() {
        Matrix matrix = getImageViewMatrix();
        setImageMatrix(matrix);
        // The matrix listener hears of every change, including base-matrix rebuilds, while the
        // zoom listener only hears when suppMatrix's scale changes.
        if (matrixListener != null) matrixListener.onMatrixChanged(matrix);
        float zoom = getScale();
        if (zoom != lastZoom) {
            lastZoom = zoom;
            if (zoomListener != null) zoomListener.onZoomChanged(zoom);
        }
    }
}
