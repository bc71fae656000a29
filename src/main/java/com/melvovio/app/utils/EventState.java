/*
 * Resolves the current event. The id is read from the "eventid" setting on every call, and each
 * getter re-reads that event's row from the events table, so nothing is cached.
 */
package com.melvovio.app.utils;

import android.app.Activity;

import database.Database;
import localization.LocalizedStrings;

/**
 * The event the app shows: its id is the "eventid" setting, its name and time zone come from the
 * events table.
 */
public class EventState {

    private static final EventState instance = new EventState();

    public static EventState getInstance() {
        return instance;
    }

    public String getEventId() {
        return LocalizedStrings.getSetting("eventid");
    }

    private DataRow event() {
        return Database.getRow("events", "id", getEventId());
    }

    /** The time zone id of the event, e.g. "Europe/Brussels". */
    public String getTimeZone() {
        // Returns an empty text when the row has no timezone value.
        return event().getOrDefault("timezone", "");
    }

    public String getShareSubject(Activity activity) {
        // Falls back to the activity's title when the event row has no name.
        return event().getOrDefault("name", activity.getTitle().toString());
    }
}
