/*
 * Builds alert dialogs with one or two buttons and routes button taps to SessionDialog listeners
 * wrapped around the shown dialog. The three public methods differ only in which buttons and
 * listeners they pass to show.
 */
package com.melvovio.app.views;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.melvovio.app.utils.StringUtils;

import localization.LocalizedStrings;

/**
 * Message and question dialogs. A button with a listener leaves closing the dialog to it; one
 * without closes it.
 */
public class DialogUtils {

    public static void showDialog(Context context, boolean cancelable, String title, String message, String ok, SessionDialog.OnActionListener listener) {
        show(context, cancelable, title, message, ok, listener, null, null);
    }

    public static void showAlert(Activity activity, boolean cancelable, String title, String message) {
        show(activity, cancelable, title, message, LocalizedStrings.getString("general_alert_button_ok"), null, null, null);
    }

    public static void showConfirmDialog(Activity activity, boolean cancelable, String title, String message, String yes, String no,
                                         SessionDialog.OnActionListener onYes, SessionDialog.OnNegativeActionListener onNo) {
        show(activity, cancelable, title, message, yes, onYes, no, onNo);
    }

    private static void show(Context context, boolean cancelable, String title, String message, String yes, SessionDialog.OnActionListener onYes,
                             String no, SessionDialog.OnNegativeActionListener onNo) {
        // The positive button gets no listener here, because the builder's listeners always close
        // the dialog; the one that decides is set after show.
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setCancelable(cancelable).setMessage(message).setPositiveButton(yes, null);
        // An empty or null title leaves the dialog without a title row.
        if (!StringUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        if (no != null) {
            builder.setNegativeButton(no, null);
        }
        // getButton returns the buttons only once the dialog is shown, so the listeners are
        // attached after show.
        AlertDialog alert = builder.show();
        SessionDialog dialog = new SessionDialog(alert);
        alert.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(view -> {
            if (onYes != null) onYes.onAction(view, dialog);
            else dialog.dismiss();
        });
        if (no != null) {
            // Looked up only when a negative button was added, since otherwise there is none.
            alert.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(view -> {
                if (onNo != null) onNo.onNegativeAction(view, dialog);
                else dialog.dismiss();
            });
        }
    }
}
