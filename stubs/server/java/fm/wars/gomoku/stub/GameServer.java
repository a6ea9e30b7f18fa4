// Plain stand-in for the game server, not the real service: JSON over HTTP on this machine's loopback address,
// in-memory state, no database. Each part of the service registers its routes from its own file (Accounts, ...).
package fm.wars.gomoku.stub;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public class GameServer {
    public static final int DEFAULT_PORT = 8642;

    public interface Handler {
        Object handle(JsonObject req) throws ApiError;
    }

    /** An answer of the form {"error": code}. */
    public static class ApiError extends Exception {
        public ApiError(String code) { super(code); }
    }

    public static class User {
        public String id, name, token, code;
        public float rating = 1500;
        public int win, loss, draw;
        public float solvingRating = 1500;
        public int solvingWins;
        public final java.util.Set<String> purchases = new java.util.HashSet<>();
    }

    /** A game: moves are the client's notation strings; result is GameActivity's result code (0 while playing). */
    public static class Game {
        public String id, gtype, phrase, rule;
        public final User[] players = new User[2];
        public final float[] oldRatings = new float[2], newRatings = new float[2];
        public final java.util.List<String> moves = new java.util.ArrayList<>();
        public final java.util.List<Integer> times = new java.util.ArrayList<>();
        public int tcb, tci;
        public boolean finished;
        public int result;
        public long startedAt = System.currentTimeMillis(), endedAt;
        // Clocks (ms left) and when the turn began; players who left; spectators by viewer id with their last poll.
        public final long[] clocks = new long[2];
        public long turnAt;
        public final int[] left = new int[2], oldWins = new int[2];
        public final Map<String, Long> watchers = new HashMap<>();
    }

    public final Map<String, Game> games = Collections.synchronizedMap(new LinkedHashMap<String, Game>());
    public final Map<String, User> users = Collections.synchronizedMap(new LinkedHashMap<String, User>());
    public final Gson gson = new Gson();
    private final Map<String, Handler> routes = new HashMap<>();
    private final HttpServer http;

    private GameServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.setExecutor(Executors.newFixedThreadPool(4));
        http.createContext("/api/", exchange -> {
            byte[] out;
            try (InputStream in = exchange.getRequestBody()) {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                in.transferTo(buf);
                JsonObject req = gson.fromJson(buf.toString(StandardCharsets.UTF_8), JsonObject.class);
                out = gson.toJson(dispatch(exchange.getRequestURI().getPath(), req == null ? new JsonObject() : req))
                        .getBytes(StandardCharsets.UTF_8);
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        Accounts.register(this);
        Purchases.register(this);
        Lists.register(this);
        Solving.register(this);
        Games.register(this);
    }

    public static GameServer start(int port) throws IOException {
        GameServer server = new GameServer(port);
        server.http.start();
        return server;
    }

    public int port() { return http.getAddress().getPort(); }

    public String baseUrl() { return "http://127.0.0.1:" + port(); }

    public void stop() { http.stop(0); }

    public void route(String path, Handler handler) { routes.put(path, handler); }

    synchronized Object dispatch(String path, JsonObject req) {
        Handler handler = routes.get(path);
        try {
            if (handler == null) throw new ApiError("unknown request " + path);
            Object result = handler.handle(req);
            return result == null ? new JsonObject() : result;
        } catch (ApiError e) {
            Map<String, String> error = new HashMap<>();
            error.put("error", e.getMessage());
            return error;
        }
    }

    /** The user a request names with userId and token; "user" when they don't match. */
    public User auth(JsonObject req) throws ApiError {
        User user = users.get(str(req, "userId"));
        if (user == null || !user.token.equals(str(req, "token"))) throw new ApiError("user");
        return user;
    }

    /** The Elo change (K = 32) for a score of 1, 0.5 or 0 against an opponent of the given rating. */
    public static float eloChange(float rating, float opponent, float score) {
        return (float)(32 * (score - 1 / (1 + Math.pow(10, (opponent - rating) / 400))));
    }

    public static int toDan(float rating) {
        return (int)Math.floor((rating - 1400) / 100);
    }

    public static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    public static int num(JsonObject o, String key, int fallback) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? fallback : e.getAsInt();
    }

    public static void main(String[] args) throws IOException {
        GameServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("game server stand-in on " + server.baseUrl());
    }
}
