/*
 * Chooses GET or POST from the request, sends its values to a fixed path and parses the reply as a
 * JSON object. A reply without a status field is given status "200", so callers can test the
 * status alone. A reply that already carries a status keeps it. Network and parse failures are
 * logged and returned as a new object instead of being thrown.
 */
package questions;

import android.content.Context;

import com.melvovio.app.modules.askaquestion.QuestionRequestObject;
import com.melvovio.app.utils.Logger;
import com.melvovio.app.utils.network.ApiClient;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Sends a question to the event platform's questions endpoint and returns its answer: a JSON
 * object with "status" and "error" (status "0" and the
 * server's refusal or the failure as error when no answer of status 200 came).
 */
public class QuestionRequestSender {

    static final String PATH = "api/questions";

    public QuestionRequestSender(Context context) {
    }

    public JSONObject send(QuestionRequestObject request) {
        try {
            JSONObject answer = new JSONObject(ApiClient.send(request.isGet() ? "GET" : "POST", PATH, request.getValues()));
            if (!answer.has("status")) {
                answer.put("status", "200");
            }
            return answer;
        } catch (IOException | JSONException e) {
            Logger.instance.error("QuestionRequestSender", String.valueOf(e));
            Map<String, String> failure = new HashMap<>();
            failure.put("status", "0");
            // String.valueOf keeps the value a string even when the exception has no message; it
            // then reads "null".
            failure.put("error", String.valueOf(e.getMessage()));
            return new JSONObject(failure);
        }
    }
}
