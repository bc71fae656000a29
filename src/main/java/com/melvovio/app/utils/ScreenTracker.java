package com.melvovio.app.utils;

import androidx.fragment.app.Fragment;

/**
 * Reports which screen of which module and item a fragment shows.
 */
public class ScreenTracker {

    /** The screen's key: module, kind ("list" or "detail") and item id. */
    public static String screen(String module, String kind, String id) {
        return module + "/" + kind + "/" + id;
    }

    public static void track(Fragment fragment, String screen) {
        Analytics.instance.trackView(screen, fragment.getClass().getSimpleName());
    }
}
