package com.melvovio.app.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import localization.LocalizedStrings;

public class DialogUtils {

    public static void showAlert(Activity activity, boolean cancelable, String title, String message) {
        new AlertDialog.Builder(activity).setCancelable(cancelable).setTitle(title).setMessage(message)
                .setPositiveButton(LocalizedStrings.getLabel("general_alert_button_ok"), null).show();
    }

    /**
     * A button without a listener closes the dialog; a listener is handed the dialog to close.
     */
    public static void showConfirmDialog(Activity activity, boolean cancelable, String title, String message, String okLabel, String cancelLabel,
                                         SessionDialog.OnActionListener onOk, SessionDialog.OnNegativeActionListener onCancel) {
        AlertDialog alert = new AlertDialog.Builder(activity).setCancelable(cancelable).setTitle(title).setMessage(message)
                .setPositiveButton(okLabel, null).setNegativeButton(cancelLabel, null).show();
        SessionDialog dialog = new SessionDialog(alert);
        if (onOk != null) {
            alert.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> onOk.onAction(v, dialog));
        }
        if (onCancel != null) {
            alert.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(v -> onCancel.onNegativeAction(v, dialog));
        }
    }
}
