/*
 * Both public methods share one blocking GET. It sends the item type, the item id and the device's
 * ANDROID_ID, parses the reply as a JSON object and turns it into a DataRow through ApiClient. Any
 * I/O or parse failure is logged with the request path and becomes null, so callers must handle a
 * missing row.
 */
package loaders;

import android.content.Context;
import android.provider.Settings;

import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.Logger;
import com.melvovio.app.utils.network.ApiClient;
import com.melvovio.app.utils.network.ParcelableNameValuePair;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads an item's ratings and reviews state from the server, as this device sees it (call it off
 * the main thread).
 */
public class RatingsLoader {

    /** Average rating, number of ratings, and this device's rating (deviceid, ownrating); null on an error. */
    public DataRow loadRatings(Context context, String type, String id) {
        return load(context, "api/ratings", type, id);
    }

    /** This device's review of the item (reviewid) and the review count; null on an error. */
    public DataRow loadReviews(Context context, String type, String id) {
        return load(context, "api/reviews", type, id);
    }

    private DataRow load(Context context, String path, String type, String id) {
        List<ParcelableNameValuePair> params = new ArrayList<>();
        params.add(new ParcelableNameValuePair("type", type));
        params.add(new ParcelableNameValuePair("id", id));
        // The device id, not a user id, is what the server matches against, so "own" ratings and
        // reviews are per device.
        params.add(new ParcelableNameValuePair("deviceid", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)));
        try {
            return ApiClient.toRow(new JSONObject(ApiClient.send("GET", path, params)));
        } catch (IOException | JSONException e) {
            Logger.instance.error("RatingsLoader", path + ": " + e.getMessage());
            return null;
        }
    }
}
