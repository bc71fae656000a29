/*
 * Wraps an AlertDialog so that button listeners receive an object they can dismiss. Its
 * constructor is package-private, so only code in this package creates one.
 */
package com.melvovio.app.views;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

/**
 * A dialog shown by DialogUtils, as its buttons' listeners get it.
 */
public class SessionDialog {

    public interface OnActionListener {
        void onAction(View view, SessionDialog dialog);
    }

    public interface OnNegativeActionListener {
        void onNegativeAction(View view, SessionDialog dialog);
    }

    final AlertDialog dialog;

    SessionDialog(AlertDialog dialog) {
        this.dialog = dialog;
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
