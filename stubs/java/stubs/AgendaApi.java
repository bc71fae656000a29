package stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the event platform's personal agenda endpoints, part of EventServer. The agendas
 * are the seed's "agendaEntries" (attendeeid, sessionid); a session's capacity is the
 * "maximumcapacity" of its entry in "agendaSessions" (id). Each request names the attendee
 * (attendeeid) and is refused without one. POST form or query:
 * - /agenda/add (sessionid): adds the session and answers {id, ismyagenda "1"}; a session whose
 *   capacity is taken is refused with {message (about its maximum capacity), errormessage}. With a
 *   parentid, the session is replaced by that one: it is removed and the answer
 *   {id, ismyagenda "0", sessionIdToAdd} names the session to add next.
 * - /agenda/remove (sessionid): removes the session, answers {id, ismyagenda "0"}.
 * - /agenda: the attendee's session ids.
 */
final class AgendaApi {

    static void register(EventServer server) {
        server.route("/agenda", request -> {
            Map<String, String> values = new HashMap<>(request.query);
            for (String pair : request.body.split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2) values.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
            }
            String attendee = values.get("attendeeid");
            if (attendee == null) {
                return EventServer.Reply.error(401, "Please sign in to change your agenda.");
            }
            JSONArray entries = server.list("agendaEntries");
            String session = values.get("sessionid");
            switch (request.path) {
                case "/agenda":
                    JSONArray mine = new JSONArray();
                    for (int i = 0; i < entries.length(); i++) {
                        if (attendee.equals(entries.getJSONObject(i).optString("attendeeid"))) {
                            mine.put(entries.getJSONObject(i).optString("sessionid"));
                        }
                    }
                    return mine;
                case "/agenda/add":
                    if (values.containsKey("parentid")) {
                        remove(entries, attendee, session);
                        return state(session, "0").put("sessionIdToAdd", values.get("parentid"));
                    }
                    if (find(entries, attendee, session) < 0) {
                        if (taken(server, entries, session)) {
                            return new JSONObject().put("errormessage", "Session full")
                                    .put("message", "This session has reached its maximum capacity.");
                        }
                        entries.put(new JSONObject().put("attendeeid", attendee).put("sessionid", session));
                    }
                    return state(session, "1");
                case "/agenda/remove":
                    remove(entries, attendee, session);
                    return state(session, "0");
                default:
                    return null;
            }
        });
    }

    private static JSONObject state(String session, String inAgenda) throws Exception {
        return new JSONObject().put("id", session).put("ismyagenda", inAgenda);
    }

    private static int find(JSONArray entries, String attendee, String session) throws Exception {
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            if (attendee.equals(entry.optString("attendeeid")) && String.valueOf(session).equals(entry.optString("sessionid"))) {
                return i;
            }
        }
        return -1;
    }

    private static void remove(JSONArray entries, String attendee, String session) throws Exception {
        int index = find(entries, attendee, session);
        if (index >= 0) {
            entries.remove(index);
        }
    }

    /** Whether the session's entries have reached its capacity (none set: no limit). */
    private static boolean taken(EventServer server, JSONArray entries, String session) throws Exception {
        JSONArray sessions = server.list("agendaSessions");
        for (int i = 0; i < sessions.length(); i++) {
            JSONObject item = sessions.getJSONObject(i);
            if (item.optString("id").equals(session) && item.has("maximumcapacity")) {
                int count = 0;
                for (int j = 0; j < entries.length(); j++) {
                    if (session.equals(entries.getJSONObject(j).optString("sessionid"))) count++;
                }
                return count >= item.getInt("maximumcapacity");
            }
        }
        return false;
    }
}
