package com.melvovio.app.utils;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.DrawableRes;
import androidx.annotation.IdRes;
import androidx.fragment.app.Fragment;

public class ViewUtils {

    /**
     * Gives the screen's image button its icon, its label (read out) and its action.
     */
    public static void setupActionButton(Fragment fragment, @IdRes int buttonId, @DrawableRes int icon, String label, View.OnClickListener listener) {
        ImageView button = fragment.getView().findViewById(buttonId);
        button.setImageResource(icon);
        button.setContentDescription(label);
        button.setOnClickListener(listener);
    }
}
