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

    public static final String ACTION_MAP = "app.floorplan.FloorPlanFragment";
    public static final String ACTION_CATEGORY = "com.melvovio.app.modules.groups.CategoryFragment";
    public static final String ACTION_LOCATION_PICK = "com.melvovio.app.modules.exhibitors.ExhibitorPickerFragment";

    public static void openScreen(Context context, Intent intent, String screen, String title, Target target, boolean flag) {
        open(context, intent, screen, title);
    }

    /**
     * Starts the screen for a result; TCActivity hands the result to its fragment.
     */
    public static void startForResult(Activity activity, Intent intent, String screen, String title, int requestCode) {
        intent.setClass(activity, TCActivity.class);
        intent.putExtra(EXTRA_SCREEN, screen);
        intent.putExtra(EXTRA_TITLE, title);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Replaces the screen with the group (category) picker, handing it the screen's arguments and
     * the screen to come back to.
     */
    public static void openGroupPicker(Activity activity, Fragment fragment) {
        Intent intent = new Intent().putExtras(fragment.getArguments());
        intent.putExtra("callerClazz", fragment.getClass().getName());
        open(activity, intent, ACTION_CATEGORY, intent.getStringExtra(EXTRA_TITLE));
        activity.finish();
    }
}
