/*
 * Sends one HTTP request to the event API and returns the body as text, turning error statuses
 * into IOExceptions that carry the server's message. Parameters are form-encoded once and go into
 * the query for GET or the body for POST; any other method sends none. toRow turns JSON answers
 * into rows, and read turns streams into text.
 */
package com.melvovio.app.utils.network;

import com.melvovio.app.App;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.UrlConfig;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;

/**
 * Requests to the event platform's API (relative to UrlConfig's base address): GET with the
 * parameters in the query, POST with them as a form.
 */
public class ApiClient {

    /**
     * The answer's text; an IOException with the server's error text when it answers with an
     * error status.
     */
    public static String send(String method, String path, List<ParcelableNameValuePair> params) throws IOException {
        StringBuilder form = new StringBuilder();
        for (ParcelableNameValuePair pair : params) {
            // A pair with a null value is left out: eventid "7", sessionid null and attendeeid "a
            // b" give eventid=7&attendeeid=a+b.
            if (pair.getValue() == null) continue;
            if (form.length() > 0) form.append('&');
            form.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=').append(URLEncoder.encode(pair.getValue(), "UTF-8"));
        }
        String address = UrlConfig.getUrl(App.context(), path);
        if (method.equals("GET") && form.length() > 0) {
            address += "?" + form;
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        try {
            connection.setRequestMethod(method);
            if (method.equals("POST")) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(form.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            // Statuses from 400 up carry their body in the error stream, which can be null; read
            // then gives "".
            String body = read(status < 400 ? connection.getInputStream() : connection.getErrorStream());
            if (status >= 400) {
                // A 409 answer with {"error":"full"} throws "full", and a 409 with an empty body
                // throws "HTTP 409".
                throw new IOException(new JSONObject(body.isEmpty() ? "{}" : body).optString("error", "HTTP " + status));
            }
            return body;
        } catch (org.json.JSONException e) {
            // An error body that is not JSON ends up here, so callers see only IOExceptions.
            throw new IOException(e);
        } finally {
            connection.disconnect();
        }
    }

    /** Each field of the object as text (null for a JSON null). */
    public static DataRow toRow(JSONObject json) {
        DataRow row = new DataRow();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // optString gives numbers and nested values as their text, so 3 becomes "3".
            row.values.put(key, json.isNull(key) ? null : json.optString(key));
        }
        return row;
    }

    public static String read(InputStream in) throws IOException {
        if (in == null) return "";
        // Closes the stream it was given and decodes the collected bytes as UTF-8.
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = stream.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }
}
