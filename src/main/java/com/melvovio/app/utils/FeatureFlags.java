/*
 * Looks up an event's launcher row by module type id and event id, and answers from that row.
 * Every call queries the launchers table again.
 */
package com.melvovio.app.utils;

import database.Database;

/**
 * The modules (launchers) an event has, by module type id: whether one is there, and its title
 * and value.
 */
public class FeatureFlags {

    /** The sessions module, whose label the plain session detail uses. */
    public static final String DEFAULT_MODULE = "10";

    private static DataRow launcher(String module, String eventId) {
        // No event id means no launcher. The empty row makes matchesEvent false, getLabel null and
        // getValue "0".
        if (eventId == null) {
            return new DataRow();
        }
        return Database.getFirstWhere("launchers", "moduletypeid = ? AND eventid = ?", new String[]{module, eventId});
    }

    public static boolean matchesEvent(String module, String eventId) {
        // A module counts as present when its row has an id value.
        return launcher(module, eventId).has("id");
    }

    /** Whether the current event has the module. */
    public static boolean isEnabled(String module) {
        return matchesEvent(module, EventState.getInstance().getEventId());
    }

    public static String getLabel(String module, String eventId) {
        return launcher(module, eventId).get("title");
    }

    public static String getValue(String module, String eventId) {
        return launcher(module, eventId).getOrDefault("value", "0");
    }
}
