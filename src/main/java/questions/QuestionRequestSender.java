package questions;

import android.content.Context;

import com.melvovio.app.modules.askaquestion.QuestionRequestObject;
import com.melvovio.app.utils.Logger;
import com.melvovio.app.utils.UrlConfig;
import com.melvovio.app.utils.network.ParcelableNameValuePair;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Sends a question to the event platform's questions endpoint and returns its answer: a JSON
 * object with "status" and "error" (status "0" and the failure as error when no answer came).
 */
public class QuestionRequestSender {

    static final String PATH = "api/questions";

    private final Context context;

    public QuestionRequestSender(Context context) {
        this.context = context.getApplicationContext();
    }

    public JSONObject send(QuestionRequestObject request) {
        try {
            StringBuilder form = new StringBuilder();
            for (ParcelableNameValuePair pair : request.getValues()) {
                if (pair.getValue() == null) continue;
                form.append(form.length() > 0 ? "&" : "").append(URLEncoder.encode(pair.getName(), "UTF-8"))
                        .append('=').append(URLEncoder.encode(pair.getValue(), "UTF-8"));
            }
            String url = UrlConfig.getUrl(context, PATH) + (request.isGet() ? "?" + form : "");
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                connection.setRequestMethod(request.isGet() ? "GET" : "POST");
                if (!request.isGet()) {
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(form.toString().getBytes(StandardCharsets.UTF_8));
                    }
                }
                int code = connection.getResponseCode();
                JSONObject answer = new JSONObject(read(code < 400 ? connection.getInputStream() : connection.getErrorStream()));
                if (!answer.has("status")) {
                    answer.put("status", String.valueOf(code));
                }
                return answer;
            } finally {
                connection.disconnect();
            }
        } catch (IOException | JSONException e) {
            Logger.instance.error("QuestionRequestSender", String.valueOf(e));
            Map<String, String> failure = new HashMap<>();
            failure.put("status", "0");
            failure.put("error", String.valueOf(e.getMessage()));
            return new JSONObject(failure);
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "{}";
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = stream.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }
}
