/*
 * Builds a small text tag entirely in code, with its own rounded background drawable. The
 * four-argument constructor gives the filled form.
 */
package com.melvovio.app.views;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;

import androidx.appcompat.widget.AppCompatTextView;

import com.melvovio.app.utils.ViewUtils;

/**
 * A small status tag ("Full", "Registered", ...): filled with the background colour, or outlined
 * in it.
 */
public class StatusLabelView extends AppCompatTextView {

    public StatusLabelView(Context context, String label, int textColor, int backgroundColor) {
        this(context, label, textColor, backgroundColor, false);
    }

    public StatusLabelView(Context context, String label, int textColor, int backgroundColor, boolean outlined) {
        super(context);
        setText(label);
        setTextColor(textColor);
        // The platform reads a plain setTextSize value in sp, so the text follows the user's font
        // scale.
        setTextSize(12);
        setPadding(ViewUtils.dpToPx(6), ViewUtils.dpToPx(2), ViewUtils.dpToPx(6), ViewUtils.dpToPx(2));
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(ViewUtils.dpToPx(4));
        // In the outlined form, backgroundColor only colours a 1 dp border and the inside is left
        // unfilled, so the text sits on whatever lies behind the tag.
        if (outlined) {
            background.setStroke(ViewUtils.dpToPx(1), backgroundColor);
        } else {
            background.setColor(backgroundColor);
        }
        setBackground(background);
    }
}
