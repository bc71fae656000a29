/*
 * Routes every screen through TCActivity. toScreen fills in the intent's class, screen name and
 * title, then open, startForResult and their aliases start it. The String constants are the
 * fragment class names passed as the screen extra.
 */
package com.melvovio.app.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.melvovio.app.TCActivity;

/**
 * Opens every screen by starting TCActivity with the screen's fragment class name and title.
 * Screens that this app does not hold keep their class names; TCActivity closes on them.
 */
public class Navigator {

    /**
     * Extra keys that the started screen receives. EXTRA_FILTER_TITLE is set only by
     * openWithTitle.
     */
    public static final String EXTRA_SCREEN = "screen";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_FILTER_TITLE = "filterTitle";

    public enum Target { Activity }

    public static void open(Context context, Intent intent, String screen, String title) {
        // Fills in the caller's intent in place, so extras the caller already added are kept and
        // that same intent object is started.
        toScreen(context, intent, screen, title);
        // Starting from an application or service context needs a new task; an activity context
        // does not.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** Opens the screen for a filter, which keeps the title (ScreenTitles.getTitle). */
    public static void openWithTitle(Context context, Intent intent, String screen, String title) {
        // The filter title and the normal title both carry the same text.
        open(context, intent.putExtra(EXTRA_FILTER_TITLE, title), screen, title);
    }

    private static Intent toScreen(Context context, Intent intent, String screen, String title) {
        // Any component already set on the intent is replaced by TCActivity.
        intent.setClass(context, TCActivity.class);
        intent.putExtra(EXTRA_SCREEN, screen);
        intent.putExtra(EXTRA_TITLE, title);
        return intent;
    }

    /** Screens of the session detail; those outside this program keep the full app's class names. */
    public static final String DETAIL = "app.agenda.SessionDetailFragment";
    public static final String ASK_QUESTION = "questions.AddQuestionFragment";
    public static final String FLOORPLAN = "app.floorplan.FloorPlanFragment";
    public static final String QUESTIONS = "com.melvovio.app.modules.askaquestion.QuestionsFragment";
    public static final String SPEAKER_DETAIL = "com.melvovio.app.modules.speakers.SpeakerDetailFragment";
    public static final String SESSION_SPEAKERS = "com.melvovio.app.modules.speakers.SpeakersFragment";
    public static final String WEB = "com.melvovio.app.modules.web.WebFragment";
    public static final String NOTES = "com.melvovio.app.modules.notes.NotesFragment";
    public static final String CHAT = "com.melvovio.app.modules.chat.ChatFragment";
    public static final String NATIVE_LAUNCHER = "com.melvovio.app.modules.launcher.LauncherFragment";
    public static final String ATTENDEE_DETAIL = "com.melvovio.app.modules.attendees.AttendeeDetailFragment";
    public static final String ATTENDEES = "com.melvovio.app.modules.attendees.AttendeesFragment";
    public static final String DECLINE_MEETING = "com.melvovio.app.modules.meetings.DeclineMeetingFragment";
    public static final String LOGIN = "com.melvovio.app.modules.login.LoginFragment";
    public static final String FORM = "com.melvovio.app.modules.forms.FormFragment";
    public static final String EXHIBITOR_DETAIL = "com.melvovio.app.modules.exhibitors.ExhibitorDetailFragment";
    public static final String VOTING = "com.melvovio.app.modules.voting.VotingFragment";

    /** Request code of the screens opened for a result without one of their own. */
    public static final int REQUEST_SCREEN = 1;

    public static void navigate(Context context, Intent intent, String screen, String title) {
        // Behaves exactly like open.
        open(context, intent, screen, title);
    }

    /**
     * Opens the screen; with forResult (the context is then an activity) its result comes back to
     * the opener with request code 0.
     */
    public static void openScreen(Context context, Intent intent, String screen, String title, Target target, boolean forResult) {
        // Uses request code 0 here, while the two-argument startForResult uses REQUEST_SCREEN (1),
        // so a caller can tell the two apart by code.
        if (forResult) {
            startForResult((Activity) context, intent, screen, title, 0);
        } else {
            open(context, intent, screen, title);
        }
    }

    public static void startForResult(Activity activity, Intent intent, String screen, String title, int requestCode) {
        // No new-task flag is added here: the result has to come back to this activity.
        activity.startActivityForResult(toScreen(activity, intent, screen, title), requestCode);
    }

    public static void startForResult(FragmentActivity activity, Intent intent, String screen, String title) {
        // Passes REQUEST_SCREEN, which is 1, as the request code.
        startForResult(activity, intent, screen, title, REQUEST_SCREEN);
    }

    /**
     * Leaves the fragment's screen as the back key does.
     */
    public static void goBack(Fragment fragment) {
        // Goes through the activity's back handling, so popping the back stack or finishing
        // happens just as it does for the key.
        fragment.requireActivity().onBackPressed();
    }

    public static final String INFO = "com.melvovio.app.modules.info.InfoFragment";

    public static final String CATEGORY_PICKER = "com.melvovio.app.modules.groups.CategoryFragment";
    public static final String EXHIBITOR_PICKER = "com.melvovio.app.modules.exhibitors.ExhibitorPickerFragment";

    /**
     * Replaces the screen with the group (category) picker, handing it the screen's arguments and
     * the screen to come back to.
     */
    public static void openGroupPicker(Activity activity, Fragment fragment) {
        // Copies all of the screen's arguments; their title extra becomes the picker's title.
        Intent intent = new Intent().putExtras(fragment.getArguments());
        // callerClazz names the screen to come back to after picking.
        intent.putExtra("callerClazz", fragment.getClass().getName());
        open(activity, intent, CATEGORY_PICKER, intent.getStringExtra(EXTRA_TITLE));
        // Finishes after starting the picker, so the picker replaces the caller instead of
        // stacking on top of it.
        activity.finish();
    }

    public static final String COMMENTS = "com.melvovio.app.modules.activityFeed1.CommentsFragment";
    public static final String IMAGE = "com.melvovio.app.modules.activityFeed1.ImageFragment";
    public static final String LIKES = "com.melvovio.app.modules.activityFeed1.LikesFragment";

    public static void startScreen(Activity activity, Intent intent, String screen, String title, Target target, boolean forResult) {
        // Behaves like openScreen with an activity as the context.
        openScreen(activity, intent, screen, title, target, forResult);
    }
}
