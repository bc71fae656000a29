/*
 * Runs one agenda request per call of handle. The request object picks GET or POST, the attendee
 * id is added to its parameters, and the loader id picks the endpoint. Add and remove replies
 * become a single DataRow, while the agenda list first rewrites the local persprog rows. Failures
 * never leave handle as exceptions; they come back as a DataRow with errormessage set, so callers
 * must check for that key.
 */
package com.melvovio.app.modules.agenda;

import android.content.ContentValues;
import android.content.Context;

import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.FeatureFlags;
import com.melvovio.app.utils.network.ApiClient;
import com.melvovio.app.utils.network.AsyncInputOperations;
import com.melvovio.app.utils.network.ParcelableNameValuePair;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import database.Database;
import session.UserSession;

/**
 * Sends the signed-in attendee's agenda requests to the server, by loader id: 100021 adds a
 * session to my agenda (with a parentid, it removes the session that this one replaces), 100020
 * removes one (each answers the session's state, or a message), 100032/100034 fetch my agenda and
 * keep the local persprog rows in step.
 */
public class AgendaRequestHandler {

    private final Context context;

    public AgendaRequestHandler(Context context) {
        // Only the application context is kept, so the handler does not hold on to an activity.
        this.context = context.getApplicationContext();
    }

    /** The event has the agenda module (107), so my agenda lives on the server. */
    public static boolean isAgendaEnabled() {
        return FeatureFlags.isEnabled("107");
    }

    public Object handle(AsyncInputOperations<AgendaRequestObject> operations) {
        AgendaRequestObject request = operations.getRequestObject();
        String method = request.get ? "GET" : "POST";
        // getParams returns a new list, so adding the attendee id here leaves the request object's
        // own list unchanged.
        List<ParcelableNameValuePair> params = request.getParams();
        params.add(new ParcelableNameValuePair("attendeeid", UserSession.getAttendeeId(context)));
        try {
            switch (operations.getLoaderId()) {
                case 100021:
                    return ApiClient.toRow(new JSONObject(ApiClient.send(method, "api/agenda/add", params)));
                case 100020:
                    return ApiClient.toRow(new JSONObject(ApiClient.send(method, "api/agenda/remove", params)));
                // Every loader id other than 100021 and 100020 fetches the agenda list, not just
                // 100032 and 100034.
                default:
                    return syncMyAgenda(new JSONArray(ApiClient.send(method, "api/agenda", params)));
            }
        } catch (IOException | JSONException e) {
            DataRow error = new DataRow();
            error.values.put("errormessage", e.getMessage());
            return error;
        }
    }

    /** Replaces the signed-in attendee's persprog rows by the server's list of session ids. */
    private List<DataRow> syncMyAgenda(JSONArray sessionIds) throws JSONException {
        String attendeeId = UserSession.getAttendeeId(context);
        List<DataRow> rows = new ArrayList<>();
        // Rows that have a meetingstatus survive the delete, so only plain agenda entries are
        // replaced. String.valueOf turns a missing attendee id into the text "null".
        Database.getDatabase().delete("persprog", "attendeeid = ? AND meetingstatus IS NULL", new String[]{String.valueOf(attendeeId)});
        for (int i = 0; i < sessionIds.length(); i++) {
            ContentValues values = new ContentValues();
            values.put("sessionid", sessionIds.getString(i));
            values.put("attendeeid", attendeeId);
            Database.insert("persprog", values);
            DataRow row = new DataRow();
            row.values.put("sessionid", sessionIds.getString(i));
            rows.add(row);
        }
        return rows;
    }
}
