package com.melvovio.app.utils;

import android.app.Activity;

public class ScreenTitles {

    /**
     * The title the screen was opened with, or "".
     */
    public static String getTitle(Activity activity) {
        String title = activity.getIntent().getStringExtra(Navigator.EXTRA_TITLE);
        return title == null ? "" : title;
    }
}
