/*
 * Wraps a bitmap in a drawable built from the app context's resources, so the drawable's intrinsic
 * size is the bitmap's own size in pixels.
 */
package graphics;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.melvovio.app.App;

/**
 * A BitmapDrawable as large as its bitmap in pixels, whatever the screen's density, so that
 * positions on the bitmap are positions on the drawable.
 */
public class BitmapDrawableWrapper extends BitmapDrawable {

    public BitmapDrawableWrapper(Bitmap bitmap) {
        super(App.context().getResources(), bitmap);
        // Using the bitmap's own density as the target keeps the drawable from scaling it to the
        // display's density.
        setTargetDensity(bitmap.getDensity());
    }
}
