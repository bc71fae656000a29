/*
 * Reads the filter title an activity was started with, giving an empty string when the intent
 * carries none.
 */
package com.melvovio.app.utils;

import android.app.Activity;

public class ScreenTitles {

    /**
     * The title the screen was opened with for a filter (Navigator.openWithTitle), or "".
     */
    public static String getTitle(Activity activity) {
        String title = activity.getIntent().getStringExtra(Navigator.EXTRA_FILTER_TITLE);
        return title == null ? "" : title;
    }
}
