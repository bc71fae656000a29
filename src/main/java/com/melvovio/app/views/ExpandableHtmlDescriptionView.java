/*
 * Renders HTML as styled text limited to a few lines and switches between that and the full text
 * on each tap.
 */
package com.melvovio.app.views;

import android.content.Context;
import android.text.Html;

import androidx.appcompat.widget.AppCompatTextView;

import com.melvovio.app.utils.ViewUtils;

import localization.LocalizedStrings;

/**
 * An HTML description shown in a few lines; a tap shows all of it, another tap folds it again.
 */
public class ExpandableHtmlDescriptionView extends AppCompatTextView {

    static final int COLLAPSED_LINES = 4;

    public ExpandableHtmlDescriptionView(Context context, CharSequence html) {
        super(context);
        // Compact mode separates block elements with single line breaks.
        setText(Html.fromHtml(String.valueOf(html), Html.FROM_HTML_MODE_COMPACT));
        setTextColor(LocalizedStrings.getColor("textcolor"));
        setPadding(ViewUtils.dpToPx(16), ViewUtils.dpToPx(8), ViewUtils.dpToPx(16), ViewUtils.dpToPx(8));
        setMaxLines(COLLAPSED_LINES);
        // Any limit other than COLLAPSED_LINES counts as expanded, so four lines become unlimited
        // and back again.
        setOnClickListener(view -> setMaxLines(getMaxLines() == COLLAPSED_LINES ? Integer.MAX_VALUE : COLLAPSED_LINES));
    }
}
