/*
 * Builds the meeting-answer form on the caller's thread: the session id, the attendee id from
 * UserSession, and "accept" or "decline". It posts the form through ApiClient on a new background
 * thread and reports back through RequestCallback on the activity's UI thread. Only IOException is
 * caught, so the callback hears either success or that exception's message.
 */
package api;

import android.app.Activity;

import com.melvovio.app.utils.network.ApiClient;
import com.melvovio.app.utils.network.ParcelableNameValuePair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import session.UserSession;

/**
 * Requests of the meeting screens to the event platform.
 */
public class DataLoader {

    public interface RequestCallback {
        void onSuccess();

        void onError(String errorResponse);
    }

    /**
     * Sends the signed-in attendee's answer to the meeting invitation off the main thread; the
     * callback runs on the main thread.
     */
    public static void respondToMeeting(final Activity activity, final RequestCallback callback, String sessionId, boolean accept) {
        final List<ParcelableNameValuePair> params = new ArrayList<>();
        params.add(new ParcelableNameValuePair("sessionid", sessionId));
        params.add(new ParcelableNameValuePair("attendeeid", UserSession.getAttendeeId(activity)));
        params.add(new ParcelableNameValuePair("response", accept ? "accept" : "decline"));
        new Thread(() -> {
            try {
                ApiClient.send("POST", "api/meetings/respond", params);
                // Success means only that ApiClient.send returned without throwing; its reply is
                // not read.
                activity.runOnUiThread(callback::onSuccess);
            } catch (IOException e) {
                activity.runOnUiThread(() -> callback.onError(e.getMessage()));
            }
        }).start();
    }
}
