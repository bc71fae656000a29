package com.melvovio.app.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.melvovio.app.TCActivity;

/**
 * Opens every screen by starting TCActivity with the screen's fragment class name and title.
 * Screens that this app does not hold keep their class names; TCActivity closes on them.
 */
public class Navigator {

    public static final String EXTRA_SCREEN = "screen";
    public static final String EXTRA_TITLE = "title";

    public enum Target { Activity }

    public static void open(Context context, Intent intent, String screen, String title) {
        intent.setClass(context, TCActivity.class);
        intent.putExtra(EXTRA_SCREEN, screen);
        intent.putExtra(EXTRA_TITLE, title);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static final String DETAIL_TYPE = "com.melvovio.app.modules.attendees.AttendeeDetailFragment";
    public static final String INFO_TYPE = "com.melvovio.app.modules.info.InfoFragment";

    public static void openScreen(Context context, Intent intent, String screen, String title, Target target, boolean animated) {
        open(context, intent, screen, title);
    }
}
