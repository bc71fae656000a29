package app.leaderboard;

import android.content.Context;

import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.Logger;
import com.melvovio.app.utils.UrlConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Reads one page of the leaderboard from the event platform: the top three, then the ranks from
 * the given Position on. Each row holds Position, Points, FirstName, Name, ImageUrl (when the
 * registrant has a picture) and RegistrantId. Null when the page cannot be had.
 */
class LeaderboardFetcher {

    List<DataRow> fetch(Context context, int offset) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(UrlConfig.getUrl(context, "leaderboard?offset=" + offset)).openConnection();
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
                JSONArray page = new JSONArray(body.toString("UTF-8"));
                List<DataRow> rows = new ArrayList<>();
                for (int i = 0; i < page.length(); i++) {
                    JSONObject entry = page.getJSONObject(i);
                    DataRow row = new DataRow();
                    for (Iterator<String> keys = entry.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        row.values.put(key, entry.getString(key));
                    }
                    rows.add(row);
                }
                return rows;
            } finally {
                connection.disconnect();
            }
        } catch (IOException | JSONException e) {
            Logger.instance.error("TC : Leaderboard", "Leaderboard page from " + offset + ": " + e);
            return null;
        }
    }
}
