package stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Stand-in for the event platform's leaderboard endpoint, part of EventServer.
 * GET /leaderboard?offset=N ranks the registrants (seed key "registrants": id, firstname, name,
 * imageurl, points) by their points, equal points sharing a Position, and answers the top three
 * followed by up to PAGE more rows whose Position is N or more.
 */
final class LeaderboardApi {

    static final int PAGE = 25;

    static void register(EventServer server) {
        server.route("/leaderboard", request -> {
            if (!request.method.equals("GET")) {
                return EventServer.Reply.error(405, "GET only");
            }
            int offset = Integer.parseInt(request.query.getOrDefault("offset", "0"));
            JSONArray registrants = server.list("registrants");
            List<JSONObject> ranked = new ArrayList<>();
            for (int i = 0; i < registrants.length(); i++) {
                ranked.add(registrants.getJSONObject(i));
            }
            ranked.sort(Comparator.<JSONObject>comparingInt(r -> -r.optInt("points"))
                    .thenComparing(r -> r.optString("name")).thenComparing(r -> r.optString("firstname")));
            JSONArray page = new JSONArray();
            int position = 0;
            for (int i = 0; i < ranked.size() && page.length() < 3 + PAGE; i++) {
                JSONObject registrant = ranked.get(i);
                if (i == 0 || registrant.optInt("points") < ranked.get(i - 1).optInt("points")) {
                    position = i + 1;
                }
                if (i < 3 || position >= offset) {
                    JSONObject row = new JSONObject()
                            .put("Position", position)
                            .put("Points", registrant.optInt("points"))
                            .put("FirstName", registrant.optString("firstname"))
                            .put("Name", registrant.optString("name"))
                            .put("RegistrantId", registrant.getString("id"));
                    if (!registrant.optString("imageurl").isEmpty()) {
                        row.put("ImageUrl", registrant.getString("imageurl"));
                    }
                    page.put(row);
                }
            }
            return page;
        });
    }
}
