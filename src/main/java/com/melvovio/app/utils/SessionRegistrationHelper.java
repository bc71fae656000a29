/*
 * Sends a signed-in attendee's registration or unregistration for a session to the server on a
 * background thread. It then mirrors the outcome locally: the session row's isfull takes the
 * server's value, and the persprog row for that session and attendee is added or removed. register
 * and unregister differ only in the action word placed in the request path. Results come back
 * through the caller's handlers, so the caller decides what happens on the main thread after
 * success.
 */
package com.melvovio.app.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;

import com.melvovio.app.utils.network.ApiClient;
import com.melvovio.app.utils.network.ParcelableNameValuePair;
import com.melvovio.app79247924.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import database.Database;
import session.UserSession;

/**
 * Registers the signed-in attendee for an item (a session) on the server, or unregisters, and
 * keeps the local persprog row and the session's full flag in step.
 */
public class SessionRegistrationHelper {

    /**
     * The constant's name plus an "s" is the API path segment, so session with register gives
     * api/sessions/register.
     */
    public enum RegistrationType { session }

    private final Activity activity;
    private final View rootView;
    private final RegistrationType type;
    private final String id;
    private final String eventId;

    public SessionRegistrationHelper(Activity activity, View rootView, RegistrationType type, String id, String eventId) {
        this.activity = activity;
        this.rootView = rootView;
        this.type = type;
        this.id = id;
        this.eventId = eventId;
    }

    /** Registering needs a signed-in attendee. */
    public boolean canRegister() {
        return UserSession.getAttendeeId(activity) != null;
    }

    public void hideRegistration() {
        rootView.findViewById(R.id.session_registration_container).setVisibility(View.GONE);
        rootView.findViewById(R.id.session_registration_container_prev).setVisibility(View.GONE);
    }

    public void register(Button button, Handler finishHandler, Handler errorHandler, ProgressDialog progress) {
        send("register", button, finishHandler, errorHandler, progress);
    }

    public void unregister(Button button, Handler finishHandler, Handler errorHandler, ProgressDialog progress) {
        send("unregister", button, finishHandler, errorHandler, progress);
    }

    /**
     * Sends the request off the main thread; on success the persprog row is written or removed,
     * the session's isfull takes the server's answer and finishHandler gets a message; on an error
     * errorHandler gets the server's text under "registrationErrorMessage".
     */
    private void send(final String action, final Button button, final Handler finishHandler, final Handler errorHandler, final ProgressDialog progress) {
        // The button stays disabled while the request runs, so a second tap cannot send a second
        // request; only the error path enables it again.
        button.setEnabled(false);
        // Read on the calling thread. A null id makes ApiClient leave the attendeeid field out of
        // the request, which canRegister guards against.
        final String attendeeId = UserSession.getAttendeeId(activity);
        final List<ParcelableNameValuePair> params = new ArrayList<>();
        params.add(new ParcelableNameValuePair("eventid", eventId));
        params.add(new ParcelableNameValuePair("sessionid", id));
        params.add(new ParcelableNameValuePair("attendeeid", attendeeId));
        new Thread(() -> {
            try {
                JSONObject answer = new JSONObject(ApiClient.send("POST", "api/" + type.name() + "s/" + action, params));
                ContentValues state = new ContentValues();
                // An answer without isfull counts as "0".
                state.put("isfull", answer.optString("isfull", "0"));
                Database.update("sessions", state, "id = ?", id);
                if (action.equals("register")) {
                    ContentValues values = new ContentValues();
                    values.put("sessionid", id);
                    values.put("attendeeid", attendeeId);
                    values.put("eventid", eventId);
                    Database.insert("persprog", values);
                } else {
                    // The row is matched by session and attendee only, so a row for that pair goes
                    // whatever its eventid.
                    Database.getDatabase().delete("persprog", "sessionid = ? AND attendeeid = ?", new String[]{id, attendeeId});
                }
                // On success the button stays disabled and the progress dialog stays open as far
                // as this method goes.
                finishHandler.sendEmptyMessage(0);
            } catch (IOException | JSONException e) {
                // Views may only be changed on the main thread, so the button and dialog are
                // changed there.
                activity.runOnUiThread(() -> {
                    button.setEnabled(true);
                    progress.dismiss();
                });
                Message message = errorHandler.obtainMessage();
                Bundle data = new Bundle();
                // For a failure from ApiClient this is the server's error text, or "HTTP" followed
                // by the status.
                data.putString("registrationErrorMessage", e.getMessage());
                message.setData(data);
                errorHandler.sendMessage(message);
            }
        }).start();
    }
}
