/*
 * Reads the current event id on the calling thread. On a new thread it then GETs the event's polls
 * and replaces that event's rows in votingpolls inside one transaction. Only after a successful
 * download does it post updatePolls to the main looper, so the screen reloads from the new rows.
 * Network or JSON errors are logged; the screen is not told to reload and the old rows stay.
 */
package refresh;

import android.content.ContentValues;
import android.os.Handler;
import android.os.Looper;

import com.melvovio.app.utils.EventState;
import com.melvovio.app.utils.Logger;
import com.melvovio.app.utils.network.ApiClient;
import com.melvovio.app.utils.network.ParcelableNameValuePair;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Collections;

import database.Database;
import listeners.AdapterListener;

/**
 * Fetches the event's polls from the server into the votingpolls table, off the main thread, then
 * has the screen reload them.
 */
public class ListRefresher {

    private final AdapterListener listener;

    public ListRefresher(AdapterListener listener) {
        this.listener = listener;
    }

    public void refresh() {
        // Read before the thread starts, so the request, the delete and the inserts all use the
        // same event.
        final String eventId = EventState.getInstance().getEventId();
        new Thread(() -> {
            try {
                JSONArray polls = new JSONArray(ApiClient.send("GET", "api/polls",
                        Collections.singletonList(new ParcelableNameValuePair("eventid", eventId))));
                // The reply is fully parsed before this point, so a failed download never reaches
                // the delete.
                Database.getDatabase().beginTransaction();
                // The delete and the inserts commit together. If an entry is not an object,
                // getJSONObject throws, setTransactionSuccessful is skipped, and endTransaction
                // rolls back to the old polls.
                try {
                    Database.delete("votingpolls", "eventid", eventId);
                    for (int i = 0; i < polls.length(); i++) {
                        JSONObject poll = polls.getJSONObject(i);
                        ContentValues values = new ContentValues();
                        for (String key : new String[]{"id", "eventid", "sessionid", "question", "visible"}) {
                            // optString gives an empty string for a missing field, so every
                            // inserted row has all five columns.
                            values.put(key, poll.optString(key));
                        }
                        Database.insert("votingpolls", values);
                    }
                    Database.getDatabase().setTransactionSuccessful();
                } finally {
                    Database.getDatabase().endTransaction();
                }
                // Posted to the main looper because the listener updates views; this line is
                // skipped whenever an exception was caught above.
                new Handler(Looper.getMainLooper()).post(listener::updatePolls);
            } catch (IOException | JSONException e) {
                Logger.instance.error("ListRefresher", "polls: " + e.getMessage());
            }
        }).start();
    }
}
