package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the event platform's HTTP API, which cannot be had here: a small JDK HTTP server on
 * the loopback address with in-memory state seeded from a data file (stubs/seed.json), serving only
 * the endpoints that the app's client classes call.
 * Run: EventServer [port] [seed file]; port 0 takes a free one.
 */
public class EventServer {

    public static final class Request {
        public String method, path, body;
        public final Map<String, String> query = new HashMap<>();

        public JSONObject json() throws Exception {
            return body.isEmpty() ? new JSONObject() : new JSONObject(body);
        }
    }

    /** A handler returns a JSONObject or JSONArray (status 200), a Reply, or null (404). */
    public interface Handler {
        Object handle(Request request) throws Exception;
    }

    public static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        public Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        public static Reply json(int status, Object json) {
            return new Reply(status, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
        }

        public static Reply error(int status, String message) {
            return json(status, "{\"error\":" + JSONObject.quote(message) + "}");
        }
    }

    /** The in-memory state: the seed file's collections, changed by the requests. */
    public final JSONObject data;
    private final HttpServer server;

    public EventServer(int port, String seed) throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get(seed)), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        route("/images/", request -> {
            byte[] image = Files.readAllBytes(Paths.get(seed).resolveSibling(request.path.substring(1)));
            return new Reply(200, "image/png", image);
        });
        QuestionApi.register(this);
        LeaderboardApi.register(this);
        PollsApi.register(this);
        ActivityFeedApi.register(this);
        SessionActionsApi.register(this);
        AgendaApi.register(this);
    }

    public JSONArray list(String name) throws Exception {
        if (!data.has(name)) {
            data.put(name, new JSONArray());
        }
        return data.getJSONArray(name);
    }

    public void route(String prefix, Handler handler) {
        server.createContext(prefix, exchange -> {
            Reply reply;
            try {
                Object result;
                synchronized (this) {
                    result = handler.handle(read(exchange));
                }
                reply = result == null ? Reply.error(404, "not found")
                        : result instanceof Reply ? (Reply) result : Reply.json(200, result);
            } catch (Exception e) {
                reply = Reply.error(500, String.valueOf(e));
            }
            exchange.getResponseHeaders().set("Content-Type", reply.type);
            exchange.sendResponseHeaders(reply.status, reply.body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply.body);
            }
        });
    }

    private static Request read(HttpExchange exchange) throws IOException {
        Request request = new Request();
        request.method = exchange.getRequestMethod();
        request.path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                request.query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            in.transferTo(body);
        }
        request.body = body.toString("UTF-8");
        return request;
    }

    public EventServer start() {
        server.start();
        return this;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        EventServer server = new EventServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                args.length > 1 ? args[1] : "stubs/seed.json").start();
        System.out.println("Event platform stand-in at " + server.baseUrl());
    }
}
