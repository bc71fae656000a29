/*
 * Sets a text view's text to the localized string looked up by key.
 */
package com.melvovio.app.utils;

import android.widget.TextView;

import localization.LocalizedStrings;

public class LabelUtils {

    public static void setLocalizedText(TextView view, String key) {
        view.setText(LocalizedStrings.getString(key));
    }
}
