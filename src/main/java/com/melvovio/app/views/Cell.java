/*
 * Builds one horizontal row in code by inflating the cell layout into itself and filling in the
 * icon and the title.
 */
package com.melvovio.app.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app79247924.R;

import localization.LocalizedStrings;

/**
 * One row of a detail screen: an icon, a title and a badge (hidden until it has a count).
 */
public class Cell extends LinearLayout {

    public final TextView titleView;
    public final TextView badge;

    public Cell(Context context, CharSequence title, Drawable icon) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setPadding(ViewUtils.dpToPx(16), ViewUtils.dpToPx(12), ViewUtils.dpToPx(16), ViewUtils.dpToPx(12));
        // Attaches the layout's children to this row, which is why the findViewById calls below
        // find the icon, title and badge.
        inflate(context, R.layout.cell_action, this);
        ((ImageView) findViewById(R.id.cell_icon)).setImageDrawable(icon);
        titleView = findViewById(R.id.cell_title);
        titleView.setText(title);
        titleView.setTextColor(LocalizedStrings.getColor("textcolor"));
        // Left as inflated here; callers reach it through the public field.
        badge = findViewById(R.id.cell_badge);
    }
}
