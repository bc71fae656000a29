/*
 * Builds a one-pixel ARGB bitmap whose only pixel takes the colour that LocalizedStrings returns
 * for the action-bar background key.
 */
package config;

import android.app.Activity;
import android.graphics.Bitmap;

import localization.LocalizedStrings;

/**
 * The action bar's background: the event's action-bar colour.
 */
public class ActionBarBackground {

    public Bitmap create(Activity activity) {
        Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        // eraseColor fills every pixel, here just one, with that ARGB value.
        bitmap.eraseColor(LocalizedStrings.getColor("actionbarBackgroundColor"));
        return bitmap;
    }
}
