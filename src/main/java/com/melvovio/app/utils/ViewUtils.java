package com.melvovio.app.utils;

import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import localization.LocalizedStrings;

public class ViewUtils {

    /**
     * Sets the event's font (the "font" setting, a font family name), keeping the view's style.
     */
    public static void applyFont(TextView view) {
        Typeface current = view.getTypeface();
        view.setTypeface(Typeface.create(LocalizedStrings.getSetting("font"), current != null ? current.getStyle() : Typeface.NORMAL));
    }

    public static void setTextColor(int viewId, int color, View root) {
        ((TextView) root.findViewById(viewId)).setTextColor(color);
    }
}
