package stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;

/**
 * Stand-in for the event platform's personal agenda endpoints, part of EventServer. An attendee's
 * agenda is their entries in "registrations" (sessionid, attendeeid), the list that
 * SessionActionsApi registers to; a session's capacity is its "maximumcapacity" in "sessions"
 * (above 0). Each request names the attendee (attendeeid) and is refused without one. POST form:
 * - /api/agenda/add (sessionid): adds the session and answers {id, ismyagenda "1"}; when its
 *   capacity is taken, answers {message (about its maximum capacity), errormessage} instead. With a
 *   parentid, the session is replaced by that one: it is removed and the answer
 *   {id, ismyagenda "0", sessionIdToAdd} names the session to add next.
 * - /api/agenda/remove (sessionid): removes the session, answers {id, ismyagenda "0"}.
 * - /api/agenda: the attendee's session ids.
 */
final class AgendaApi {

    static void register(EventServer server) {
        server.route("/api/agenda", request -> {
            Map<String, String> values = SessionActionsApi.values(request);
            String attendee = values.get("attendeeid");
            if (attendee == null) {
                return EventServer.Reply.error(401, "Please sign in to change your agenda.");
            }
            JSONArray entries = server.list("registrations");
            String id = values.get("sessionid");
            JSONObject entry = SessionActionsApi.find(entries, "sessionid", id, "attendeeid", attendee);
            switch (request.path) {
                case "/api/agenda":
                    JSONArray mine = new JSONArray();
                    for (int i = 0; i < entries.length(); i++) {
                        if (attendee.equals(entries.getJSONObject(i).optString("attendeeid"))) {
                            mine.put(entries.getJSONObject(i).optString("sessionid"));
                        }
                    }
                    return mine;
                case "/api/agenda/add":
                    if (values.containsKey("parentid")) {
                        SessionActionsApi.remove(entries, entry);
                        return state(id, "0").put("sessionIdToAdd", values.get("parentid"));
                    }
                    if (entry == null) {
                        JSONObject session = SessionActionsApi.find(server.list("sessions"), "id", id, null, null);
                        int capacity = session == null ? 0 : session.optInt("maximumcapacity", 0);
                        if (capacity > 0 && SessionActionsApi.count(entries, "sessionid", id) >= capacity) {
                            return new JSONObject().put("errormessage", "Session full")
                                    .put("message", "This session has reached its maximum capacity.");
                        }
                        entries.put(new JSONObject().put("sessionid", id).put("attendeeid", attendee));
                    }
                    return state(id, "1");
                case "/api/agenda/remove":
                    SessionActionsApi.remove(entries, entry);
                    return state(id, "0");
                default:
                    return null;
            }
        });
    }

    private static JSONObject state(String id, String inAgenda) throws Exception {
        return new JSONObject().put("id", id).put("ismyagenda", inAgenda);
    }
}
