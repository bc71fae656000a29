package com.melvovio.app.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.melvovio.app.App;

import localization.LocalizedStrings;

public class ViewUtils {

    public static Drawable getTintedDrawable(Context context, int drawableId, int color) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableId).mutate();
        drawable.setTint(color);
        return drawable;
    }

    /**
     * Sets the event's font (the "font_family" setting) on every text view in the group, keeping
     * each view's style (bold, italic).
     */
    public static void applyFonts(ViewGroup group) {
        Typeface font = Typeface.create(LocalizedStrings.getSetting("font_family"), Typeface.NORMAL);
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TextView) {
                Typeface current = ((TextView) child).getTypeface();
                ((TextView) child).setTypeface(font, current != null ? current.getStyle() : Typeface.NORMAL);
            } else if (child instanceof ViewGroup) {
                applyFonts((ViewGroup) child);
            }
        }
    }

    /**
     * Shows the text with its web addresses, e-mail addresses and phone numbers as links.
     */
    public static void linkifyText(TextView view, String text) {
        SpannableString linked = new SpannableString(text);
        Linkify.addLinks(linked, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
        view.setText(linked);
        view.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public static int dpToPx(int dp) {
        return Math.round(dp * App.context().getResources().getDisplayMetrics().density);
    }
}
