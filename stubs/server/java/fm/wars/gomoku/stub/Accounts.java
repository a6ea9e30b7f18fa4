// Part of the game server stand-in (see GameServer): sign-up, log-in by transfer code, profile and settings.
package fm.wars.gomoku.stub;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

class Accounts {
    static class Settings {
        int botPref;
        boolean doubleTap, hideStats, hideName, hideWatching;
        String profile = "";
    }

    static final Map<GameServer.User, Settings> settings = new WeakHashMap<>();

    static void register(GameServer server) {
        server.route("/api/account/signup", req -> {
            String name = GameServer.str(req, "name");
            String error = nameError(name);
            if (error == null) {
                for (GameServer.User u : server.users.values()) {
                    if (u.name.equalsIgnoreCase(name)) error = "ALREADY USED";
                }
            }
            if (error != null) throw new GameServer.ApiError(error);
            GameServer.User user = new GameServer.User();
            user.id = "u" + (server.users.size() + 1);
            user.name = name;
            user.token = UUID.randomUUID().toString();
            user.code = UUID.randomUUID().toString().substring(0, 8);
            server.users.put(user.id, user);
            return session(user);
        });
        server.route("/api/account/login", req -> {
            String code = GameServer.str(req, "code");
            for (GameServer.User u : server.users.values()) {
                if (u.code.equals(code)) return session(u);
            }
            throw new GameServer.ApiError("login");
        });
        server.route("/api/account/profile", req -> profile(server, server.auth(req)));
        server.route("/api/account/update", req -> {
            GameServer.User user = server.auth(req);
            Settings s = settingsOf(user);
            if (req.has("botPref")) s.botPref = req.get("botPref").getAsInt();
            if (req.has("doubleTap")) s.doubleTap = req.get("doubleTap").getAsBoolean();
            if (req.has("hideStats")) s.hideStats = req.get("hideStats").getAsBoolean();
            if (req.has("hideName")) s.hideName = req.get("hideName").getAsBoolean();
            if (req.has("hideWatching")) s.hideWatching = req.get("hideWatching").getAsBoolean();
            if (req.has("profile")) s.profile = GameServer.str(req, "profile");
            return profile(server, user);
        });
    }

    /** The five name errors of sign-up: letters, digits and '_' only, at least one letter, 3 to 12 long. */
    static String nameError(String name) {
        if (name == null || name.length() < 3) return "TOO SHORT";
        if (name.length() > 12) return "TOO LONG";
        if (!name.matches("[A-Za-z0-9_]+")) return "UNSUPPORTED CHARACTER";
        if (!name.matches(".*[A-Za-z].*")) return "NOT READABLE";
        return null;
    }

    static Settings settingsOf(GameServer.User user) {
        return settings.computeIfAbsent(user, u -> new Settings());
    }

    private static Map<String, Object> session(GameServer.User user) {
        Map<String, Object> r = new HashMap<>();
        r.put("userId", user.id);
        r.put("name", user.name);
        r.put("token", user.token);
        return r;
    }

    private static Map<String, Object> profile(GameServer server, GameServer.User user) {
        Settings s = settingsOf(user);
        Map<String, Object> r = session(user);
        r.put("code", user.code);
        r.put("profile", s.profile);
        r.put("botPref", s.botPref);
        r.put("doubleTap", s.doubleTap);
        r.put("hideStats", s.hideStats);
        r.put("hideName", s.hideName);
        r.put("hideWatching", s.hideWatching);
        r.put("ownsBasic", user.purchases.contains("basic"));
        return r;
    }
}
