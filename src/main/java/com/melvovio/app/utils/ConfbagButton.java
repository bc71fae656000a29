/*
 * Ties the R.id.confbag text view to the item's row in the myconfbag table. bind sets the label
 * and the click handler, then calls reload, which reads the table to set the selected state,
 * background colour and spoken description. Each click toggles the row by deleting or inserting
 * it, records a "confbag" analytics event, re-reads the state and, while the fragment is still
 * added, runs onChanged. The table is the only state: membership is never cached in the object.
 */
package com.melvovio.app.utils;

import android.content.ContentValues;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.melvovio.app79247924.R;

import database.Database;
import localization.LocalizedStrings;

/**
 * The screen's confbag button (R.id.confbag): puts the item into the user's confbag (the
 * myconfbag table) or takes it out, and shows which.
 */
public class ConfbagButton {

    public enum ItemType { session }

    private final Fragment fragment;
    private final TextView button;
    private final ItemType type;
    private final String id;
    private final String eventId;
    private final Runnable onChanged;

    public ConfbagButton(Fragment fragment, View rootView, ItemType type, String id, String eventId, Runnable onChanged) {
        this.fragment = fragment;
        // The root view must hold a view with id R.id.confbag, since every later call works on it.
        this.button = rootView.findViewById(R.id.confbag);
        this.type = type;
        this.id = id;
        this.eventId = eventId;
        this.onChanged = onChanged;
    }

    public void bind(String label) {
        button.setText(label);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(view -> toggle());
        reload();
    }

    /** As bind, in the agenda layout's button colours. */
    public void bindAgenda(String label) {
        bind(label);
        // The colour is set after bind, and reload never touches the text colour, so this colour
        // stays.
        button.setTextColor(LocalizedStrings.getColor("textcolorButtons"));
    }

    public boolean isInConfbag() {
        // Any matching row counts, whatever its eventid. The enum name ("session") is the stored
        // itemtype.
        return Database.rawQuery("SELECT id FROM myconfbag WHERE itemtype = ? AND itemid = ?", type.name(), id).size() > 0;
    }

    /** Shows whether the item is in the confbag, as it stands now. */
    public void reload() {
        boolean added = isInConfbag();
        button.setSelected(added);
        button.setBackgroundColor(LocalizedStrings.getColor(added ? "buttonBackgroundColor" : "cellSeparator"));
        // The description is the status text, a space, then the button's current text.
        button.setContentDescription(LocalizedStrings.getString(added ? "confbag_label_added" : "confbag_label_add") + " " + button.getText());
    }

    private void toggle() {
        if (isInConfbag()) {
            Database.getDatabase().delete("myconfbag", "itemtype = ? AND itemid = ?", new String[]{type.name(), id});
        } else {
            ContentValues values = new ContentValues();
            values.put("itemtype", type.name());
            values.put("itemid", id);
            values.put("eventid", eventId);
            Database.insert("myconfbag", values);
        }
        Analytics.instance.trackEvent("confbag", type.name(), id);
        // Re-reads the table after the change so the button shows what was actually stored.
        reload();
        // Skips the callback once the fragment is detached, for example when the click arrives
        // while the screen is closing.
        if (onChanged != null && fragment.isAdded()) {
            onChanged.run();
        }
    }
}
