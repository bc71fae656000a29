/*
 * Reads the item to report from the activity's PostViewModel when show is called and offers three
 * localized reasons in an AlertDialog. On a choice, it posts the user id and the reason's key to
 * the item's /report address on a new thread, using PostApi.postUrl and PostApi.request. Any
 * status other than 200 counts as not sent, and the listener is called through a main-looper
 * Handler.
 */
package com.melvovio.app.modules.activityFeed1;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;

import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import localization.LocalizedStrings;
import viewmodel.PostViewModel;

/**
 * Asks why the post or comment set on the activity's PostViewModel is reported and sends the
 * report to the event platform; the listener hears on the main thread whether it arrived.
 */
public class ReportDialog {

    public interface OnReportListener {
        void onReportSent(boolean sent);
    }

    /**
     * REASONS and REASON_KEYS line up by index: the label shown at position which comes from
     * REASON_KEYS, while REASONS[which] is sent. For example, tapping the second label sends
     * "offensive".
     */
    private static final String[] REASONS = {"spam", "offensive", "other"};
    private static final String[] REASON_KEYS = {"activityfeed_label_report_spam", "activityfeed_label_report_offensive", "activityfeed_label_report_other"};

    private final Activity activity;
    private final String userId;
    private final OnReportListener listener;

    public ReportDialog(Activity activity, String userId, OnReportListener listener) {
        this.activity = activity;
        this.userId = userId;
        this.listener = listener;
    }

    public void show() {
        // The activity must be a FragmentActivity for this cast. The item is taken once here, so
        // later changes on the view model do not alter what this dialog reports.
        final DataRow item = ViewModelProviders.of((FragmentActivity) activity).get(PostViewModel.class).getReportedPost();
        String[] labels = new String[REASON_KEYS.length];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = LocalizedStrings.getString(REASON_KEYS[i]);
        }
        new AlertDialog.Builder(activity)
                .setTitle(LocalizedStrings.getString("activityfeed_title_report"))
                .setItems(labels, (dialog, which) -> send(item, REASONS[which]))
                .setNegativeButton(LocalizedStrings.getString("general_action_cancel"), null)
                .show();
    }

    private void send(final DataRow item, final String reason) {
        final Context context = activity.getApplicationContext();
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            boolean sent = false;
            try {
                JSONObject body = new JSONObject().put("userid", userId).put("reason", reason);
                PostApi.request("POST", PostApi.postUrl(context, item.values.get("PostId")) + "/report", body.toString());
                sent = true;
            } catch (IOException | JSONException e) {
                Logger.instance.error("ReportDialog", String.valueOf(e));
            }
            final boolean result = sent;
            // The listener hears false on a network failure, on a non-200 status and on a JSON
            // error alike.
            main.post(() -> listener.onReportSent(result));
        }).start();
    }
}
