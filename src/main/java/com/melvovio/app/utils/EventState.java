package com.melvovio.app.utils;

import localization.LocalizedStrings;

/**
 * The event the app shows: its id is the "event_id" setting.
 */
public class EventState {

    private static final EventState instance = new EventState();

    public static EventState getInstance() {
        return instance;
    }

    public String getEventId() {
        return LocalizedStrings.getSetting("event_id");
    }
}
