package com.melvovio.app.utils;

import localization.LocalizedStrings;

/**
 * The event the app shows: the "eventid" setting.
 */
public class EventState {

    private static final EventState instance = new EventState();

    public static EventState getInstance() {
        return instance;
    }

    public String getEventId() {
        return LocalizedStrings.getSetting("eventid");
    }
}
