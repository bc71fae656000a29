/*
 * Gathers static agenda helpers: the SQL for the agenda list, a pass-through to ViewUtils for
 * pixel sizes, and a default-preferences entry that records the last shown session.
 */
package com.melvovio.app.modules.agenda;

import android.preference.PreferenceManager;

import com.melvovio.app.App;
import com.melvovio.app.utils.ViewUtils;

/**
 * The agenda's session query and what the agenda list keeps of the detail screens.
 */
public class AgendaHelper {

    /**
     * The agenda's top-level sessions with their premium mark, whether they are in my agenda
     * (local or registered), their speakers' names and their tracks' colours.
     */
    public static String getAgendaQuery() {
        // Track colours are joined with group_concat's default separator, and speaker names with
        // ", ". The LEFT OUTER JOIN leaves premium null for sessions that have no premium row of
        // table "session". Sessions whose parentid is anything but 0 or NULL are left out.
        return "SELECT sessions.*, premium.tableId AS premium,"
                + " CASE WHEN sessions.id IN (SELECT sessionid FROM myagenda) OR sessions.id IN (SELECT sessionid FROM persprog) THEN '1' ELSE '0' END AS ismyagenda,"
                + " (SELECT group_concat(speakers.firstname || ' ' || speakers.name, ', ') FROM speakers INNER JOIN speaker_session ON speaker_session.speakerid = speakers.id WHERE speaker_session.sessionid = sessions.id) AS speakernames,"
                + " (SELECT group_concat(tracks.color) FROM tracks INNER JOIN sessiontracks ON sessiontracks.trackid = tracks.id WHERE sessiontracks.sessionid = sessions.id) AS trackscolor"
                + " FROM sessions LEFT OUTER JOIN premium ON premium.tableId = sessions.id AND premium.tablename = 'session'"
                + " WHERE (sessions.parentid = 0 OR sessions.parentid IS NULL)";
    }

    public static int dpToPx(int dp) {
        return ViewUtils.dpToPx(dp);
    }

    /** Remembers the session last shown, for the agenda list to return to. */
    public static void onSessionShown(String sessionId) {
        // apply writes in the background, so a read right after may already see the new value in
        // memory, but it is not yet on disk.
        PreferenceManager.getDefaultSharedPreferences(App.context()).edit().putString("agenda_last_shown_session", sessionId).apply();
    }
}
