/*
 * Queries the local database for other sessions of the same event that share any track with the
 * given session. It adds an optional header and one clickable cell per session to the container.
 * Each call appends views, so calling it twice on one container shows every session twice.
 */
package related;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.views.Cell;
import com.melvovio.app79247924.R;

import java.util.List;

import database.Database;
import localization.LocalizedStrings;

/**
 * The sessions related to a session (sharing one of its tracks), each a cell opening it.
 */
public class RelatedItems {

    public static void addTo(ViewGroup container, String eventId, String sessionId, final Activity activity,
                             final boolean fromAgenda, boolean includeMeetings, boolean withHeader) {
        // DISTINCT collapses a session that shares several tracks into one row. The given session
        // is excluded, and meetings are excluded unless included. The parameters bind in
        // placeholder order: session id, session id, event id. Rows sort by start date, then name.
        List<DataRow> related = Database.rawQuery("SELECT DISTINCT sessions.* FROM sessions INNER JOIN sessiontracks ON sessiontracks.sessionid = sessions.id"
                + " WHERE sessiontracks.trackid IN (SELECT trackid FROM sessiontracks WHERE sessionid = ?) AND sessions.id != ? AND sessions.eventid = ?"
                + (includeMeetings ? "" : " AND sessions.meeting = '0'") + " ORDER BY sessions.startdate, sessions.name", sessionId, sessionId, eventId);
        // With no related sessions, nothing at all is added, not even the header.
        if (!related.isEmpty() && withHeader) {
            TextView header = new TextView(activity);
            header.setText(LocalizedStrings.getString("session_header_related"));
            header.setTextColor(LocalizedStrings.getColor("titleFontColor"));
            container.addView(header);
        }
        for (final DataRow session : related) {
            Cell cell = new Cell(activity, session.get("name"),
                    ViewUtils.tintDrawable(activity, R.drawable.icon_agenda, LocalizedStrings.getColor("actionImageOverlayColor")));
            cell.setBackgroundDrawable(ViewUtils.cellBackground());
            cell.setOnClickListener(view -> {
                Intent intent = new Intent();
                intent.putExtra("id", session.get("id"));
                // The detail screen receives the caller's fromAgenda flag as isFromAgenda.
                intent.putExtra("isFromAgenda", fromAgenda);
                Navigator.open(activity, intent, Navigator.DETAIL, LocalizedStrings.getString("session_title_detail"));
            });
            container.addView(cell);
        }
    }
}
