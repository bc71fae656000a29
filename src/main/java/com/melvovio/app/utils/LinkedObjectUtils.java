/*
 * Adds clickable cells for items linked to an origin item. addLinkedObjects reads the non-form
 * rows of the linkedobject table, addForms takes form rows from the caller, and both go through
 * addCells. Each row's destinationtype picks a screen from SCREENS; a click opens that screen
 * through Navigator with the row's destinationitemid as the "id" extra and its title as the title.
 */
package com.melvovio.app.utils;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.melvovio.app.views.Cell;
import com.melvovio.app79247924.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import database.Database;
import localization.LocalizedStrings;

/**
 * The objects and forms linked to an item (linkedobject table), each a cell opening it.
 */
public class LinkedObjectUtils {

    /**
     * Maps destination types to their screens. Rows of any other type get no cell.
     */
    private static final Map<String, String> SCREENS = new HashMap<>();

    static {
        SCREENS.put("session", Navigator.DETAIL);
        SCREENS.put("speaker", Navigator.SPEAKER_DETAIL);
        SCREENS.put("exhibitor", Navigator.EXHIBITOR_DETAIL);
        SCREENS.put("form", Navigator.FORM);
    }

    /** The linked objects other than forms (those come with addForms). */
    public static void addLinkedObjects(Fragment fragment, View root, String type, String id) {
        // Ordered by title, so the cells appear in title order.
        List<DataRow> links = Database.rawQuery("SELECT * FROM linkedobject WHERE origintype = ? AND originitemid = ? AND destinationtype != 'form' ORDER BY title", type, id);
        addCells(fragment, root, links, false);
    }

    /** Forms as the session's linked-form query gives them (destinationitemid, title). */
    public static void addForms(Fragment fragment, View root, List<DataRow> forms, boolean agendaView) {
        for (DataRow form : forms) {
            // Mutates the caller's rows so that addCells maps them to the form screen.
            form.values.put("destinationtype", "form");
        }
        addCells(fragment, root, forms, agendaView);
    }

    private static void addCells(final Fragment fragment, View root, List<DataRow> links, boolean agendaView) {
        for (final DataRow link : links) {
            final String screen = SCREENS.get(link.get("destinationtype"));
            if (screen == null) continue;
            // The row is captured, so its values are read when the cell is tapped, not when it is
            // built.
            View.OnClickListener listener = view -> {
                Intent intent = new Intent();
                intent.putExtra("id", link.get("destinationitemid"));
                // Passing the activity as the context means Navigator adds no new-task flag.
                Navigator.open(fragment.getActivity(), intent, screen, link.get("title"));
            };
            Drawable icon = ViewUtils.tintDrawable(root.getContext(), R.drawable.icon_attachment, LocalizedStrings.getColor("actionImageOverlayColor"));
            // agendaView picks the agenda cell style; addLinkedObjects always passes false.
            Cell cell = agendaView ? ViewUtils.addAgendaCell(root, link.get("title"), listener, icon) : ViewUtils.addActionCell(root, link.get("title"), listener, icon);
            cell.setBackgroundDrawable(ViewUtils.cellBackground());
        }
    }
}
