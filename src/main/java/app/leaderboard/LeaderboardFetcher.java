/*
 * Fetches one leaderboard page with a single GET whose only parameter is the offset. It parses the
 * reply as a JSON array and turns each element into a DataRow through ApiClient.toRow. Network and
 * parse failures are logged with the offset and give null, so callers must tell null (failure)
 * from an empty list (no rows).
 */
package app.leaderboard;

import android.content.Context;

import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.Logger;
import com.melvovio.app.utils.network.ApiClient;
import com.melvovio.app.utils.network.ParcelableNameValuePair;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Reads one page of the leaderboard from the event platform: the top three, then the ranks from
 * the given Position on. Each row holds Position, Points, FirstName, Name, ImageUrl (when the
 * registrant has a picture) and RegistrantId. Null when the page cannot be had.
 */
class LeaderboardFetcher {

    List<DataRow> fetch(Context context, int offset) {
        try {
            JSONArray page = new JSONArray(ApiClient.send("GET", "leaderboard",
                    Collections.singletonList(new ParcelableNameValuePair("offset", String.valueOf(offset)))));
            List<DataRow> rows = new ArrayList<>();
            for (int i = 0; i < page.length(); i++) {
                // getJSONObject throws JSONException when an element is not an object, and that
                // loses the whole page, not just the one row.
                rows.add(ApiClient.toRow(page.getJSONObject(i)));
            }
            return rows;
        } catch (IOException | JSONException e) {
            Logger.instance.error("TC : Leaderboard", "Leaderboard page from " + offset + ": " + e);
            return null;
        }
    }
}
