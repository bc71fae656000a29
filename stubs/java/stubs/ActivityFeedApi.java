package stubs;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the event platform's activity-feed endpoints, part of EventServer. It works on the
 * seed's "posts" (each with EventId and "likes": the id and name of each liker, oldest first),
 * "comments" (ParentId = the post's PostId, oldest first) and "reports":
 * GET  /activityfeed2/event/{event}/post/{id}?userid=U  the post as U sees it, with LikeCount,
 *      Like ("1" when U likes it, else "0"), LastLike (the last liker's name) and ReplyCount
 * GET  .../post/{id}/comments?offset=N&limit=M  up to M comments of the post from the Nth on
 * POST .../post/{id}/like {userid, name}  likes the post for the user, or takes the like back;
 *      answers the post as the user sees it now
 * POST .../post/{id}/report {userid, reason}  stores a report on the post or comment {id}
 */
final class ActivityFeedApi {

    static void register(EventServer server) {
        server.route("/activityfeed2/event/", request -> {
            // "", "activityfeed2", "event", {event}, "post", {id}[, action]
            String[] parts = request.path.split("/");
            if (parts.length < 6 || parts.length > 7 || !parts[4].equals("post")) {
                return null;
            }
            String event = parts[3], id = parts[5], action = parts.length == 7 ? parts[6] : "";
            JSONObject post = inEvent(find(server.list("posts"), "PostId", id), event);
            switch (request.method + " " + action) {
                case "GET ":
                    return post == null ? null : view(server, post, request.query.get("userid"));
                case "GET comments":
                    return post == null ? null : comments(server, id,
                            Integer.parseInt(request.query.getOrDefault("offset", "0")),
                            Integer.parseInt(request.query.getOrDefault("limit", "20")));
                case "POST like":
                    return post == null ? null : like(server, post, request.json());
                case "POST report":
                    JSONObject comment = find(server.list("comments"), "PostId", id);
                    if (post == null && (comment == null
                            || inEvent(find(server.list("posts"), "PostId", comment.optString("ParentId")), event) == null)) {
                        return null;
                    }
                    JSONObject body = request.json();
                    JSONArray reports = server.list("reports");
                    reports.put(new JSONObject().put("ItemId", id).put("UserId", body.optString("userid")).put("Reason", body.optString("reason")));
                    return new JSONObject().put("ReportId", reports.length());
                default:
                    return EventServer.Reply.error(405, request.method + " " + request.path);
            }
        });
    }

    private static JSONObject find(JSONArray items, String key, String value) throws Exception {
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).optString(key).equals(value)) {
                return items.getJSONObject(i);
            }
        }
        return null;
    }

    private static JSONObject inEvent(JSONObject post, String event) {
        return post != null && post.optString("EventId").equals(event) ? post : null;
    }

    private static JSONObject view(EventServer server, JSONObject post, String userId) throws Exception {
        JSONObject view = new JSONObject(post.toString());
        JSONArray likes = view.has("likes") ? (JSONArray) view.remove("likes") : new JSONArray();
        view.put("LikeCount", String.valueOf(likes.length()));
        view.put("Like", userId != null && find(likes, "id", userId) != null ? "1" : "0");
        view.put("LastLike", likes.length() > 0 ? likes.getJSONObject(likes.length() - 1).optString("name") : "");
        view.put("ReplyCount", String.valueOf(comments(server, post.getString("PostId"), 0, Integer.MAX_VALUE).length()));
        return view;
    }

    private static JSONArray comments(EventServer server, String postId, int offset, int limit) throws Exception {
        JSONArray all = server.list("comments"), page = new JSONArray();
        int index = 0;
        for (int i = 0; i < all.length() && page.length() < limit; i++) {
            if (all.getJSONObject(i).optString("ParentId").equals(postId) && index++ >= offset) {
                page.put(all.getJSONObject(i));
            }
        }
        return page;
    }

    private static Object like(EventServer server, JSONObject post, JSONObject body) throws Exception {
        String userId = body.optString("userid");
        if (userId.isEmpty()) {
            return EventServer.Reply.error(400, "userid missing");
        }
        if (!post.has("likes")) {
            post.put("likes", new JSONArray());
        }
        JSONArray likes = post.getJSONArray("likes");
        JSONObject like = find(likes, "id", userId);
        if (like == null) {
            likes.put(new JSONObject().put("id", userId).put("name", body.optString("name")));
        } else {
            for (int i = 0; i < likes.length(); i++) {
                if (likes.get(i) == like) {
                    likes.remove(i);
                    break;
                }
            }
        }
        return view(server, post, userId);
    }
}
