/*
 * Loads one event's routing points and paths into memory on a background thread, then runs
 * Dijkstra's shortest-path search from the point given to setStart to a chosen end. initialize
 * fills both maps and only then marks the graph ready on the main thread, so computeRoute should
 * wait for isReady and for setStart. Paths are stored in both directions, so each can be walked
 * either way.
 */
package floormap;

import android.app.Activity;

import com.melvovio.app.utils.DataRow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import database.Database;

/**
 * The indoor routing graph of an event: the routing points on all its maps and the paths between
 * them. A route is the shortest chain of paths from the start; a path is as long as the distance
 * between its points on one map, and a path between two maps (stairs, a lift) adds nothing.
 */
public class RouteGraph {

    public interface OnRouteReadyListener {
        void onRouteReady();
    }

    public static class RoutePoint {
        public final String id, mapId;
        public final float x, y;

        public RoutePoint(String id, String mapId, String x, String y) {
            this.id = id;
            this.mapId = mapId;
            // Coordinates are parsed from text; a non-numeric value throws NumberFormatException
            // during loading.
            this.x = Float.parseFloat(x);
            this.y = Float.parseFloat(y);
        }
    }

    private final String eventId;
    private final Map<String, RoutePoint> points = new HashMap<>();
    /**
     * Maps each point id to the ids it has paths to; a point without paths has no entry.
     */
    private final Map<String, List<String>> paths = new HashMap<>();
    /**
     * Set only on the main thread, after both maps have been filled.
     */
    private boolean ready;
    private RoutePoint start;

    /**
     * mapId is the map shown; routes run over all maps of the event.
     */
    public RouteGraph(String mapId, String eventId) {
        this.eventId = eventId;
    }

    /**
     * Loads the graph off the main thread, then tells the listener on the main thread.
     */
    public void initialize(final Activity activity, final OnRouteReadyListener listener) {
        new Thread(() -> {
            for (DataRow row : Database.rawQuery("SELECT * FROM indoor_routing_points WHERE eventid = ?", eventId)) {
                points.put(row.get("id"), new RoutePoint(row.get("id"), row.get("mapid"), row.get("x"), row.get("y")));
            }
            for (DataRow row : Database.rawQuery("SELECT * FROM indoor_routing_paths WHERE eventid = ?", eventId)) {
                // Each row is linked both ways so the search can cross it in either direction; a
                // path listed twice gives duplicate entries, which only repeat work.
                link(row.get("point1"), row.get("point2"));
                link(row.get("point2"), row.get("point1"));
            }
            activity.runOnUiThread(() -> {
                ready = true;
                listener.onRouteReady();
            });
        }).start();
    }

    private void link(String from, String to) {
        if (!paths.containsKey(from)) paths.put(from, new ArrayList<>());
        paths.get(from).add(to);
    }

    public boolean isReady() {
        return ready;
    }

    public void setStart(RoutePoint start) {
        this.start = start;
    }

    /**
     * The points of the shortest route from the start to end, both included, or null when no
     * paths join them.
     */
    public List<RoutePoint> computeRoute(RoutePoint end) {
        Map<String, Float> distance = new HashMap<>();
        Map<String, String> previous = new HashMap<>();
        Set<String> done = new HashSet<>();
        // distance holds only the points reached so far, starting with the start point at 0.
        distance.put(start.id, 0f);
        String current;
        // Each pass takes the nearest unfinished point. The loop stops when that point is the end,
        // whose distance is then final, or when no reachable point is left. When the end is the
        // start itself, it stops at once and the route is just that point.
        while ((current = nearestOpen(distance, done)) != null && !current.equals(end.id)) {
            done.add(current);
            for (String next : paths.getOrDefault(current, Collections.emptyList())) {
                // From A at distance 5, a neighbour 3 units away on the same map gets 8; a
                // neighbour on another map gets 5, since crossing maps costs 0.
                float length = distance.get(current) + length(points.get(current), points.get(next));
                // A distance is kept only when it is shorter, and previous records the step, so
                // following previous back from the end traces the shortest route.
                if (!distance.containsKey(next) || length < distance.get(next)) {
                    distance.put(next, length);
                    previous.put(next, current);
                }
            }
        }
        // null means the end was never reached from the start.
        if (current == null) return null;
        List<RoutePoint> route = new ArrayList<>();
        // The chain is walked back from the end and each point is put in front, so the list reads
        // from start to end.
        for (String id = end.id; id != null; id = previous.get(id)) {
            route.add(0, points.get(id));
        }
        return route;
    }

    private static String nearestOpen(Map<String, Float> distance, Set<String> done) {
        String nearest = null;
        for (Map.Entry<String, Float> entry : distance.entrySet()) {
            // Each step scans every reached point; ties go to whichever entry the HashMap yields
            // first.
            if (!done.contains(entry.getKey()) && (nearest == null || entry.getValue() < distance.get(nearest))) {
                nearest = entry.getKey();
            }
        }
        return nearest;
    }

    private static float length(RoutePoint a, RoutePoint b) {
        // The distance is in map units; points on different maps cost nothing to join.
        return a.mapId.equals(b.mapId) ? (float) Math.hypot(a.x - b.x, a.y - b.y) : 0f;
    }
}
