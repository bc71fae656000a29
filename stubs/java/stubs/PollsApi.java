package stubs;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the event platform's polls endpoint (part of EventServer): GET /api/polls?eventid=
 * answers the event's polls (id, eventid, sessionid, question, visible) from the "polls" list.
 */
public class PollsApi {

    static void register(EventServer server) {
        server.route("/api/polls", request -> {
            JSONArray polls = new JSONArray();
            JSONArray all = server.list("polls");
            for (int i = 0; i < all.length(); i++) {
                JSONObject poll = all.getJSONObject(i);
                if (poll.optString("eventid").equals(request.query.get("eventid"))) {
                    polls.put(poll);
                }
            }
            return polls;
        });
    }
}
