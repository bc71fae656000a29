package com.melvovio.app.views;

import android.app.AlertDialog;
import android.view.View;

/**
 * A shown dialog, handed to the listeners of its buttons.
 */
public class SessionDialog {

    public interface OnActionListener {
        void onAction(View v, SessionDialog dialog);
    }

    public interface OnNegativeActionListener {
        void onNegativeAction(View v, SessionDialog dialog);
    }

    private final AlertDialog dialog;

    SessionDialog(AlertDialog dialog) {
        this.dialog = dialog;
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
