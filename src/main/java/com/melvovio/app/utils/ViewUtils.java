/*
 * Static helpers that build the rows of detail screens in code. Tinted drawables and backgrounds,
 * cells, headers and list holders are appended in call order to the view with id container, and
 * font, text and link setup is applied to existing views. Colours and the font come from
 * LocalizedStrings lookups, and sizes are converted from dp through DisplayUtils. addSharedActions
 * ties these together: it reads rows from the database and turns each one into a tappable cell
 * that opens its url.
 */
package com.melvovio.app.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;

import com.melvovio.app.App;
import com.melvovio.app.views.Cell;
import com.melvovio.app79247924.R;

import java.util.List;

import database.Database;
import localization.LocalizedStrings;

/**
 * Building blocks of the detail screens: tinted icons, the cells of a screen's container
 * (R.id.container), texts and fonts.
 */
public class ViewUtils {

    public static Drawable tintDrawable(Context context, int drawableId, int color) {
        // mutate gives this drawable its own state, so tinting it does not recolour other
        // drawables loaded from the same resource.
        Drawable drawable = DrawableCompat.wrap(ContextCompat.getDrawable(context, drawableId).mutate());
        DrawableCompat.setTint(drawable, color);
        return drawable;
    }

    /** White, and the separator colour while pressed. */
    public static Drawable cellBackground() {
        StateListDrawable background = new StateListDrawable();
        // A StateListDrawable uses the first state set that matches, and the empty set matches
        // every state, so the pressed entry must be added before it.
        background.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(LocalizedStrings.getColor("cellSeparator")));
        background.addState(new int[0], new ColorDrawable(Color.WHITE));
        return background;
    }

    public static Drawable createBackground(int argb) {
        GradientDrawable background = new GradientDrawable();
        background.setColor(argb);
        return background;
    }

    public static int dpToPx(int dp) {
        return DisplayUtils.dpToPx(dp, App.context());
    }

    /**
     * Root must hold a ViewGroup with id container; each child goes after those already there, so
     * call order is display order.
     */
    public static void addToContainer(View root, View child) {
        ((ViewGroup) root.findViewById(R.id.container)).addView(child);
    }

    /**
     * Appends a cell with the icon and text to the screen's container; the listener (if any)
     * handles its taps.
     */
    public static Cell addActionCell(View root, CharSequence text, View.OnClickListener listener, Drawable icon) {
        Cell cell = new Cell(root.getContext(), text, icon);
        // Without a listener the cell gets no click handler.
        if (listener != null) {
            cell.setOnClickListener(listener);
        }
        addToContainer(root, cell);
        return cell;
    }

    public static Cell addAgendaCell(View root, CharSequence text, View.OnClickListener listener, Drawable icon) {
        return addActionCell(root, text, listener, icon);
    }

    /**
     * Appends a vertical LinearLayout to the container for the caller to fill with rows.
     */
    public static LinearLayout addListContainer(View root) {
        LinearLayout list = new LinearLayout(root.getContext());
        list.setOrientation(LinearLayout.VERTICAL);
        addToContainer(root, list);
        return list;
    }

    public static void addHeader(String title, View root) {
        TextView header = new TextView(root.getContext());
        header.setText(title);
        header.setTypeface(Typeface.DEFAULT_BOLD);
        header.setTextColor(LocalizedStrings.getColor("titleFontColor"));
        header.setBackgroundColor(LocalizedStrings.getColor("titleBackgroundColor"));
        // 16 dp at the sides and 8 dp above and below.
        header.setPadding(dpToPx(16), dpToPx(8), dpToPx(16), dpToPx(8));
        addToContainer(root, header);
    }

    /**
     * The actions shared with the item (sharedactions table), each a cell opening its address.
     */
    public static void addSharedActions(final Fragment fragment, String type, String id, View root, boolean agendaView) {
        // Rows come back ordered by title, so the cells appear in title order.
        List<DataRow> actions = Database.rawQuery("SELECT * FROM sharedactions WHERE itemtype = ? AND itemid = ? ORDER BY title", type, id);
        for (final DataRow action : actions) {
            // Each listener captures its own row, so a tap opens that row's url.
            View.OnClickListener listener = view -> ActionUtils.openUrl(fragment, action.get("url"));
            Drawable icon = tintDrawable(root.getContext(), R.drawable.icon_website, LocalizedStrings.getColor("actionImageOverlayColor"));
            Cell cell = agendaView ? addAgendaCell(root, action.get("title"), listener, icon) : addActionCell(root, action.get("title"), listener, icon);
            // Each cell gets a new background, because a drawable's pressed state would be shared
            // by every view that uses the same instance.
            cell.setBackgroundDrawable(cellBackground());
        }
    }

    /**
     * Sets the event's font (the "font" setting, a font family name), keeping the view's style.
     */
    public static void applyFont(TextView view) {
        Typeface current = view.getTypeface();
        // Typeface.create keeps the current style, so a bold view stays bold in the new family; a
        // view without a typeface gets the normal style.
        view.setTypeface(Typeface.create(LocalizedStrings.getSetting("font"), current != null ? current.getStyle() : Typeface.NORMAL));
    }

    public static void applyTypeface(TextView view) {
        applyFont(view);
    }

    /** The app's font on every text view in the group. */
    public static void styleViews(ViewGroup group) {
        // Walks the tree depth first. TextView subclasses such as Button are styled too, and only
        // ViewGroups are entered.
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TextView) {
                applyFont((TextView) child);
            } else if (child instanceof ViewGroup) {
                styleViews((ViewGroup) child);
            }
        }
    }

    /**
     * The view must be a TextView, or the cast fails.
     */
    public static void setTextColor(int viewId, int color, View root) {
        ((TextView) root.findViewById(viewId)).setTextColor(color);
    }

    public static void setText(int viewId, String text, View root) {
        ((TextView) root.findViewById(viewId)).setText(text);
    }

    public static void hide(int viewId, View root) {
        // GONE also frees the view's space in the layout.
        root.findViewById(viewId).setVisibility(View.GONE);
    }

    /**
     * Gives the screen's image button its icon, its label (read out) and its action.
     */
    public static void setupActionButton(Fragment fragment, int buttonId, int icon, String label, View.OnClickListener listener) {
        // Needs the fragment's view to exist, so call it only after that view is created.
        ImageView button = fragment.getView().findViewById(buttonId);
        button.setImageResource(icon);
        button.setContentDescription(label);
        button.setOnClickListener(listener);
    }

    /**
     * Shows the text with its web addresses, e-mail addresses and phone numbers as links.
     */
    public static void linkifyText(TextView view, String text) {
        SpannableString linked = new SpannableString(text);
        Linkify.addLinks(linked, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
        view.setText(linked);
        // Without the link movement method the link spans are drawn, but taps on them do nothing.
        view.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
