/*
 * Writes flags into the app's default shared preferences.
 */
package com.melvovio.app.utils;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Flags the app keeps in its preferences.
 */
public class AppPrefs {

    public static class ShareFlags {

        /**
         * Whether the user was sent to another app (a social network's) from a post.
         */
        public static void setShareOpened(Context context, boolean opened) {
            // apply() updates the in-memory preferences at once and writes them to disk in the
            // background.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("share_opened", opened).apply();
        }
    }
}
