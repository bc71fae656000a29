package stubs;

import org.json.JSONObject;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the event platform's questions endpoint (part of EventServer): /api/questions takes
 * a question's values (form body of a POST, or query string), stores it in the "questions" list and
 * answers {"status", "error"}; a question without a description is refused.
 */
public class QuestionApi {

    static void register(EventServer server) {
        server.route("/api/questions", request -> {
            Map<String, String> values = new HashMap<>(request.query);
            for (String pair : request.body.split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2) values.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
            }
            if (values.getOrDefault("description", "").trim().isEmpty()) {
                return EventServer.Reply.json(400, new JSONObject().put("status", "400").put("error", "A question needs a description."));
            }
            JSONObject question = new JSONObject(values);
            question.put("id", String.valueOf(server.list("questions").length() + 1));
            server.list("questions").put(question);
            return new JSONObject().put("status", "200").put("error", "");
        });
    }
}
