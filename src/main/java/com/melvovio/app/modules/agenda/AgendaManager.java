/*
 * Answers agenda questions from two sources. The settings flags come through LocalizedStrings, and
 * only the exact text "1" counts as on. Conflicts come from the database, among sessions in
 * myagenda or persprog. getInstance hands out one shared instance, which keeps no state of its
 * own.
 */
package com.melvovio.app.modules.agenda;

import com.melvovio.app.App;
import com.melvovio.app.utils.DataRow;

import java.util.List;

import database.Database;
import localization.LocalizedStrings;
import session.UserSession;

/**
 * The event's agenda settings (the "agenda_*" settings, "1" = on) and the user's agenda (myagenda
 * rows kept on the device, persprog rows registered on the server).
 */
public class AgendaManager {

    private static final AgendaManager instance = new AgendaManager();

    public static AgendaManager getInstance() {
        return instance;
    }

    private static boolean setting(String key) {
        // A missing setting, or any other text such as "true" or "yes", reads as off.
        return "1".equals(LocalizedStrings.getSetting(key));
    }

    /** The agenda is kept on the device (else it is kept on the server). */
    public boolean isEnabled() {
        return setting("agenda_local");
    }

    public boolean isRestricted() {
        return setting("agenda_restricted");
    }

    /** Overlapping sessions may be added. */
    public boolean isOverrideAllowed() {
        return setting("agenda_override_allowed");
    }

    public boolean isReadOnly() {
        return setting("agenda_readonly");
    }

    public boolean isRegistrationEnabled() {
        return setting("agenda_registration");
    }

    public boolean isOffline() {
        return setting("agenda_offline");
    }

    public boolean isLocked() {
        return setting("agenda_locked");
    }

    /** The signed-in user is an attendee of the event. */
    public boolean isRegistered() {
        return UserSession.getAttendeeId(App.context()) != null;
    }

    /**
     * The sessions of my agenda on the date that overlap start to end (times "HH:mm" or "HHhmm").
     */
    public List<DataRow> getConflictingSessions(String date, String start, String end) {
        // Times are compared as text after each 'h' becomes ':', so all times must share one
        // zero-padded format. A session conflicts when it starts before the new end and ends after
        // the new start. For example, 10:00–11:00 conflicts with 10:30–12:00 but not with
        // 11:00–12:00, because both comparisons are strict.
        return Database.rawQuery("SELECT * FROM sessions WHERE date = ? AND replace(starttime, 'h', ':') < ? AND replace(endtime, 'h', ':') > ?"
                        + " AND (id IN (SELECT sessionid FROM myagenda) OR id IN (SELECT sessionid FROM persprog))",
                date, end.replace("h", ":"), start.replace("h", ":"));
    }

    public boolean hasConflict(String date, String start, String end) {
        return !getConflictingSessions(date, start, end).isEmpty();
    }
}
