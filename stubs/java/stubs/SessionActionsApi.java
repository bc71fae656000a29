package stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the event platform's session actions (part of EventServer), on the in-memory lists
 * "sessions" (id, maximumcapacity), "registrations" (sessionid, attendeeid), "meetinginvitations"
 * (sessionid, attendeeid, meetingstatus) and "ratings" (one entry per item and device: type, id,
 * deviceid, rating 0-5 with 0 for none, review, anonymous, status):
 * - POST /api/sessions/register, /api/sessions/unregister (sessionid, attendeeid): adds or removes
 *   the registration, refusing a full session (maximumcapacity above 0 reached), a second
 *   registration and removing one that is not there; answers {registered, maximumcapacity, isfull}.
 * - POST /api/meetings/respond (sessionid, attendeeid, response accept|decline): answers an
 *   invitation that awaits a response; answers {meetingstatus}.
 * - POST /api/ratings (type, id, deviceid, rating, review, anonymous, moderated, swot): stores the
 *   device's rating and/or review (a moderated review waits as "pending"), refusing an empty one or
 *   a second rating or review of the same item by the device.
 * - GET /api/ratings (type, id, deviceid): averagerating and numberofrates of the ratings given, and
 *   the device's deviceid and ownrating when it sent feedback. GET /api/reviews: numberofreviews
 *   (approved reviews) and the device's reviewid.
 */
public class SessionActionsApi {

    static void register(EventServer server) {
        server.route("/api/sessions/", request -> {
            Map<String, String> values = values(request);
            JSONObject session = find(server.list("sessions"), "id", values.get("sessionid"), null, null);
            if (session == null) {
                return EventServer.Reply.error(404, "This session is not open for registration.");
            }
            JSONArray registrations = server.list("registrations");
            JSONObject registration = find(registrations, "sessionid", values.get("sessionid"), "attendeeid", values.get("attendeeid"));
            int capacity = session.optInt("maximumcapacity", 0);
            if (request.path.endsWith("/register")) {
                if (values.getOrDefault("attendeeid", "").isEmpty()) {
                    return EventServer.Reply.error(400, "Please sign in to register.");
                }
                if (registration != null) {
                    return EventServer.Reply.error(409, "You are already registered for this session.");
                }
                if (capacity > 0 && count(registrations, "sessionid", values.get("sessionid")) >= capacity) {
                    return EventServer.Reply.error(409, "This session is full.");
                }
                registrations.put(new JSONObject().put("sessionid", values.get("sessionid")).put("attendeeid", values.get("attendeeid")));
            } else if (request.path.endsWith("/unregister")) {
                if (registration == null) {
                    return EventServer.Reply.error(409, "You are not registered for this session.");
                }
                remove(registrations, registration);
            } else {
                return null;
            }
            int registered = count(registrations, "sessionid", values.get("sessionid"));
            return new JSONObject().put("registered", registered).put("maximumcapacity", capacity)
                    .put("isfull", capacity > 0 && registered >= capacity ? "1" : "0");
        });

        server.route("/api/meetings/respond", request -> {
            Map<String, String> values = values(request);
            JSONObject invitation = find(server.list("meetinginvitations"), "sessionid", values.get("sessionid"), "attendeeid", values.get("attendeeid"));
            if (invitation == null) {
                return EventServer.Reply.error(404, "You are not invited to this meeting.");
            }
            if (!invitation.optString("meetingstatus").equals("awaiting response")) {
                return EventServer.Reply.error(409, "You have already answered this invitation.");
            }
            String response = values.getOrDefault("response", "");
            if (!response.equals("accept") && !response.equals("decline")) {
                return EventServer.Reply.error(400, "The answer must be accept or decline.");
            }
            invitation.put("meetingstatus", response.equals("accept") ? "confirmed" : "declined");
            return new JSONObject().put("meetingstatus", invitation.getString("meetingstatus"));
        });

        server.route("/api/ratings", request -> {
            Map<String, String> values = values(request);
            if (request.method.equals("POST")) {
                if (values.getOrDefault("id", "").isEmpty() || values.getOrDefault("deviceid", "").isEmpty()) {
                    return EventServer.Reply.error(400, "A rating needs the item and the device.");
                }
                EventServer.Reply refused = rate(server.list("ratings"), values);
                if (refused != null) {
                    return refused;
                }
            }
            int count = 0;
            int sum = 0;
            JSONObject result = new JSONObject();
            JSONArray ratings = server.list("ratings");
            for (int i = 0; i < ratings.length(); i++) {
                JSONObject entry = ratings.getJSONObject(i);
                if (!sameItem(entry, values)) continue;
                if (entry.optInt("rating") > 0) {
                    count++;
                    sum += entry.optInt("rating");
                }
                if (entry.optString("deviceid").equals(values.get("deviceid"))) {
                    result.put("deviceid", entry.getString("deviceid"));
                    if (entry.optInt("rating") > 0) result.put("ownrating", String.valueOf(entry.optInt("rating")));
                }
            }
            return result.put("numberofrates", String.valueOf(count))
                    .put("averagerating", String.format(Locale.US, "%.1f", count == 0 ? 0f : (float) sum / count));
        });

        server.route("/api/reviews", request -> {
            Map<String, String> values = values(request);
            int count = 0;
            JSONObject result = new JSONObject();
            JSONArray ratings = server.list("ratings");
            for (int i = 0; i < ratings.length(); i++) {
                JSONObject entry = ratings.getJSONObject(i);
                if (!sameItem(entry, values) || entry.optString("review").isEmpty()) continue;
                if (entry.optString("status").equals("approved")) count++;
                if (entry.optString("deviceid").equals(values.get("deviceid"))) result.put("reviewid", entry.getString("reviewid"));
            }
            return result.put("numberofreviews", String.valueOf(count));
        });
    }

    private static EventServer.Reply rate(JSONArray ratings, Map<String, String> values) throws Exception {
        int rating;
        try {
            rating = Integer.parseInt(values.getOrDefault("rating", "0"));
        } catch (NumberFormatException e) {
            rating = -1;
        }
        String review = values.getOrDefault("review", "").trim();
        if (rating < 0 || rating > 5) {
            return EventServer.Reply.error(400, "A rating is 1 to 5 stars.");
        }
        if (rating == 0 && review.isEmpty()) {
            return EventServer.Reply.error(400, "Please give a rating or write a review.");
        }
        JSONObject entry = null;
        for (int i = 0; i < ratings.length(); i++) {
            JSONObject candidate = ratings.getJSONObject(i);
            if (sameItem(candidate, values) && candidate.optString("deviceid").equals(values.get("deviceid"))) entry = candidate;
        }
        if (entry == null) {
            entry = new JSONObject().put("type", values.get("type")).put("id", values.get("id")).put("deviceid", values.get("deviceid")).put("rating", 0);
            ratings.put(entry);
        } else if (rating > 0 && entry.optInt("rating") > 0) {
            return EventServer.Reply.error(409, "You have already rated this.");
        } else if (!review.isEmpty() && !entry.optString("review").isEmpty()) {
            return EventServer.Reply.error(409, "You have already reviewed this.");
        }
        if (rating > 0) entry.put("rating", rating);
        if (!review.isEmpty()) {
            entry.put("review", review).put("reviewid", values.get("type") + "-" + values.get("id") + "-" + values.get("deviceid"))
                    .put("anonymous", values.getOrDefault("anonymous", "0"))
                    .put("status", "1".equals(values.get("moderated")) ? "pending" : "approved");
        }
        entry.put("swot", values.getOrDefault("swot", ""));
        return null;
    }

    private static boolean sameItem(JSONObject entry, Map<String, String> values) {
        return entry.optString("type").equals(values.get("type")) && entry.optString("id").equals(values.get("id"));
    }

    static JSONObject find(JSONArray list, String key, String value, String key2, String value2) throws Exception {
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.getJSONObject(i);
            if (item.optString(key).equals(value) && (key2 == null || item.optString(key2).equals(value2))) return item;
        }
        return null;
    }

    static int count(JSONArray list, String key, String value) throws Exception {
        int count = 0;
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).optString(key).equals(value)) count++;
        }
        return count;
    }

    static void remove(JSONArray list, JSONObject item) throws Exception {
        for (int i = 0; i < list.length(); i++) {
            if (list.get(i) == item) {
                list.remove(i);
                return;
            }
        }
    }

    /** The request's values: its query string and, for a POST, its form body. */
    static Map<String, String> values(EventServer.Request request) throws Exception {
        Map<String, String> values = new HashMap<>(request.query);
        for (String pair : request.body.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) values.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
        }
        return values;
    }
}
