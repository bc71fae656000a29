/*
 * Talks to the activity feed through its own HttpURLConnection helper. postUrl builds a post's
 * address from the configured template, the current event id and the post id, and request makes
 * one call that fails on any status but 200. fetchPost and performLike turn the reply into a
 * DataRow through parsePost. All network work blocks the calling thread; only performLike's
 * callback is moved to the main thread.
 */
package com.melvovio.app.modules.activityFeed1;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.EventState;
import com.melvovio.app.utils.Logger;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.UrlConfig;
import com.melvovio.app.utils.network.ApiClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import session.UserSession;

/**
 * Client of the event platform's activity feed: a post as the user sees it, its comments page by
 * page, and the user's like.
 */
public class PostApi {

    public interface Callback {
        void onResult(Object oldRow, Object newRow);
    }

    /**
     * The page size is sent as limit next to the caller's offset text, which goes into the query
     * unencoded; for example, offset "40" asks for /comments?offset=40&limit=20.
     */
    static final int PAGE_SIZE = 20;

    /**
     * The post, or null when it cannot be had.
     */
    public DataRow fetchPost(Context context, String postId) {
        try {
            // The user id is read from the session preferences under "id"; it is empty when the
            // key is missing, and it is URL-encoded into the query.
            String userId = UserSession.preferences(context).getString("id", "");
            return parsePost(request("GET", postUrl(context, postId) + "?userid=" + URLEncoder.encode(userId, "UTF-8"), null));
        } catch (IOException e) {
            // A malformed reply never reaches this catch, because parsePost logs it and returns
            // null itself.
            Logger.instance.error("PostApi", String.valueOf(e));
            return null;
        }
    }

    /**
     * Up to PAGE_SIZE comments from the offset on, or null when they cannot be had.
     */
    public List<DataRow> fetchComments(Context context, String postId, String offset) {
        try {
            JSONArray array = new JSONArray(request("GET", postUrl(context, postId) + "/comments?offset=" + offset + "&limit=" + PAGE_SIZE, null));
            List<DataRow> comments = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                comments.add(ApiClient.toRow(array.getJSONObject(i)));
            }
            return comments;
        } catch (IOException | JSONException e) {
            Logger.instance.error("PostApi", String.valueOf(e));
            return null;
        }
    }

    /**
     * Likes the post for the user, or takes the like back; the callback gets the post and the
     * post as it is now (null when the server could not be reached), on the main thread.
     */
    public void performLike(Context context, final DataRow post, final Callback callback) {
        // updated stays null on any failure, which is how the callback learns the like did not go
        // through.
        DataRow updated = null;
        try {
            SharedPreferences user = UserSession.preferences(context);
            JSONObject body = new JSONObject()
                    .put("userid", user.getString("id", ""))
                    .put("name", StringUtils.fullName(user.getString("firstname", ""), user.getString("name", "")));
            updated = parsePost(request("POST", postUrl(context, post.values.get("PostId")) + "/like", body.toString()));
        } catch (IOException | JSONException e) {
            Logger.instance.error("PostApi", String.valueOf(e));
        }
        // The anonymous Runnable can only capture effectively final locals, and updated is
        // assigned twice, so a final copy is handed over.
        final DataRow result = updated;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(post, result);
            }
        });
    }

    /**
     * A post or comment from its JSON, each field as text; null when it is not a JSON object.
     */
    public DataRow parsePost(String json) {
        try {
            return ApiClient.toRow(new JSONObject(json));
        } catch (JSONException e) {
            Logger.instance.error("PostApi", String.valueOf(e));
            return null;
        }
    }

    static String postUrl(Context context, String postId) {
        // The template has two positional slots: %1$s takes the event id from EventState and %2$s
        // the post id. For example, event 12 and post 7 give activityfeed2/event/12/post/7 on the
        // configured base.
        return String.format(UrlConfig.getUrl(context, "activityfeed2/event/%1$s/post/%2$s"), EventState.getInstance().getEventId(), postId);
    }

    static String request(String method, String address, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        try {
            connection.setRequestMethod(method);
            // Only a non-null body turns on output and the JSON content type; GET calls pass null.
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes("UTF-8"));
                }
            }
            // Only exactly 200 counts as success; any other code, 201 and 204 included, becomes an
            // IOException naming the method, the address and the code.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(method + " " + address + ": " + connection.getResponseCode());
            }
            return ApiClient.read(connection.getInputStream());
        } finally {
            // Disconnects after the body has been read, whether the call succeeded or failed.
            connection.disconnect();
        }
    }
}
