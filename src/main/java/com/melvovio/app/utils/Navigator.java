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

    public static final String COMMENTS = "com.melvovio.app.modules.activityFeed1.CommentsFragment";
    public static final String IMAGE = "com.melvovio.app.modules.activityFeed1.ImageFragment";
    public static final String LIKES = "com.melvovio.app.modules.activityFeed1.LikesFragment";
    public static final String PROFILE = "com.melvovio.app.modules.attendees.AttendeeDetailFragment";

    /**
     * Opens the screen; with forResult its result comes back to the opener with request code 0.
     */
    public static void startScreen(Activity activity, Intent intent, String screen, String title, Target target, boolean forResult) {
        if (forResult) {
            startForResult(activity, intent, screen, title, 0);
        } else {
            open(activity, intent, screen, title);
        }
    }

    public static void startForResult(Activity activity, Intent intent, String screen, String title, int requestCode) {
        intent.setClass(activity, TCActivity.class);
        intent.putExtra(EXTRA_SCREEN, screen);
        intent.putExtra(EXTRA_TITLE, title);
        activity.startActivityForResult(intent, requestCode);
    }
}
