// Part of the game server stand-in (see GameServer), a plain stand-in: the games in progress, the ranking, name search,
// user pages with their records by category, and recent games, all worked out from the users and games it holds.
// Slot 0 plays black unless the second player chose black ("CHOOSE:B"); a game's opening is its first three stones.
package fm.wars.gomoku.stub;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class Lists {
    static final int PAGE = 25, SEARCH_MAX = 10, RECENT_MAX = 50;
    private static final String[] REASONS = { "five", "resign", "timeup", "disconnect" };

    /** A user's record in one category: the rating after the last game in it, the counts, the last game. */
    static class Record {
        float rating;
        int win, loss, draw;
        String gameId;
    }

    static void register(GameServer server) {
        server.route("/api/games/list", req -> {
            String gtype = GameServer.str(req, "gtype");
            List<GameServer.Game> playing = new ArrayList<>();
            for (GameServer.Game g : games(server)) {
                if (!g.finished && (gtype == null || gtype.equals(g.gtype))) playing.add(0, g);
            }
            int page = GameServer.num(req, "page", 0);
            Map<String, Object> r = new HashMap<>();
            r.put("gtype", gtype);
            r.put("length", playing.size());
            r.put("page", page);
            r.put("games", rows(slice(playing, page * PAGE, PAGE)));
            return r;
        });
        server.route("/api/ranking", req -> {
            String category = GameServer.str(req, "category");
            String key = category == null ? null : category + "/" + GameServer.str(req, "name");
            List<Map<String, Object>> ranked = new ArrayList<>();
            for (GameServer.User u : users(server)) {
                Record rec = key == null ? null : records(server, u).get(key);
                if (key == null ? played(u) : rec != null) ranked.add(entry(u, rec == null ? u.rating : rec.rating));
            }
            ranked.sort(Comparator.comparingDouble(m -> -(float) m.get("rating")));
            int page = GameServer.num(req, "page", 0);
            Map<String, Object> r = new HashMap<>();
            r.put("gtype", GameServer.str(req, "gtype"));
            r.put("page", page);
            r.put("start", page * PAGE);
            r.put("total", ranked.size());
            r.put("users", slice(ranked, page * PAGE, PAGE));
            return r;
        });
        server.route("/api/users/search", req -> {
            String prefix = GameServer.str(req, "prefix").toLowerCase();
            List<Map<String, Object>> found = new ArrayList<>();
            for (GameServer.User u : users(server)) {
                if (u.name.toLowerCase().startsWith(prefix)) found.add(entry(u, u.rating));
            }
            found.sort(Comparator.comparing(m -> ((String) m.get("name")).toLowerCase()));
            Map<String, Object> r = new HashMap<>();
            r.put("total", found.size());
            r.put("users", slice(found, 0, SEARCH_MAX));
            return r;
        });
        server.route("/api/users/page", req -> page(server, find(server, GameServer.str(req, "id")), GameServer.str(req, "gtype")));
        server.route("/api/games/recent", req -> {
            String attr = GameServer.str(req, "attr");
            GameServer.User user = attr == null ? find(server, GameServer.str(req, "id")) : null;
            List<GameServer.Game> recent = new ArrayList<>();
            for (GameServer.Game g : finished(server)) {
                if (user != null ? Games.slot(g, user) >= 0 : attr.equals("opening:" + opening(g))) recent.add(0, g);
            }
            Map<String, Object> r = new HashMap<>();
            if (user != null) r.put("userId", user.id);
            r.put("games", rows(slice(recent, 0, RECENT_MAX)));
            return r;
        });
    }

    private static Map<String, Object> page(GameServer server, GameServer.User u, String gtype) {
        Map<String, Object> r = new HashMap<>();
        r.put("id", u.id);
        r.put("name", u.name);
        String profile = Accounts.settingsOf(u).profile;
        if (!profile.isEmpty()) r.put("url", profile);
        r.put("gtype", gtype);
        r.put("rating", u.rating);
        r.put("solvingR", u.solvingRating);
        int dan = GameServer.toDan(u.rating);
        r.put("dan", dan);
        int upper = 0, among = 0, streak = 0, maxStreak = 0;
        float high = u.rating;
        for (GameServer.User o : users(server)) {
            if (!played(o)) continue;
            among++;
            if (o.rating > u.rating) upper++;
        }
        r.put("upper", played(u) ? upper : -1);
        r.put("among", among);
        r.put("win", u.win);
        r.put("loss", u.loss);
        r.put("draw", u.draw);
        for (GameServer.Game g : finished(server)) {
            int slot = Games.slot(g, u);
            if (slot < 0) continue;
            int outcome = outcome(g, slot);
            streak = outcome > 0 ? Math.max(streak, 0) + 1 : outcome < 0 ? Math.min(streak, 0) - 1 : 0;
            maxStreak = Math.max(maxStreak, streak);
            high = Math.max(high, g.newRatings[slot]);
        }
        r.put("high", high);
        r.put("streak", streak);
        r.put("maxStreak", maxStreak);
        r.put("winSince", u.win);
        r.put("streakSince", Math.max(streak, 0));
        Map<String, Integer> conditions = new HashMap<>();
        conditions.put("rating", 1400 + 100 * (dan + 1));
        r.put("conditions", conditions);
        List<String> srecords = new ArrayList<>();
        List<Map.Entry<String, Record>> openings = new ArrayList<>();
        for (Map.Entry<String, Record> e : records(server, u).entrySet()) {
            Record rec = e.getValue();
            srecords.add(e.getKey() + "/" + (int) rec.rating + "/" + rec.win + "/" + rec.loss + "/" + rec.draw);
            if (e.getKey().startsWith("opening/")) openings.add(e);
        }
        openings.sort(Comparator.comparingDouble(e -> -e.getValue().rating));
        List<String> entries = new ArrayList<>();
        for (Map.Entry<String, Record> e : openings) {
            Record rec = e.getValue();
            entries.add(e.getKey() + "/" + (int) rec.rating + "/" + rec.win + "/" + rec.loss + "/" + rec.draw + "/" + rec.gameId);
        }
        r.put("srecords", srecords);
        r.put("entries", entries);
        r.put("records", new String[] { "renju/" + (int) u.rating });
        return r;
    }

    /** The user's records by side ("teban/sente", "teban/gote"), by opponent ("opp/human") and by opening. */
    static Map<String, Record> records(GameServer server, GameServer.User u) {
        Map<String, Record> records = new LinkedHashMap<>();
        for (GameServer.Game g : finished(server)) {
            int slot = Games.slot(g, u);
            if (slot < 0) continue;
            boolean black = (slot == 0) != g.moves.contains("CHOOSE:B");
            String opening = opening(g);
            for (String key : new String[] { "teban/" + (black ? "sente" : "gote"), "opp/human", opening == null ? null : "opening/" + opening }) {
                if (key == null) continue;
                Record rec = records.computeIfAbsent(key, k -> new Record());
                int outcome = outcome(g, slot);
                if (outcome > 0) rec.win++;
                else if (outcome < 0) rec.loss++;
                else rec.draw++;
                rec.rating = g.newRatings[slot];
                rec.gameId = g.id;
            }
        }
        return records;
    }

    /** The first three stones, e.g. "h8-h9-i7"; null before the third. */
    static String opening(GameServer.Game g) {
        List<String> stones = new ArrayList<>();
        for (String move : g.moves) {
            String[] parts = move.split(":");
            if (move.startsWith("SWAP:")) stones.addAll(List.of(parts[1].split(",")));
            else if (!move.startsWith("CHOOSE:")) stones.add(parts[parts.length - 1]);
        }
        return stones.size() < 3 ? null : String.join("-", stones.subList(0, 3));
    }

    private static List<Map<String, Object>> rows(List<GameServer.Game> games) {
        List<Map<String, Object>> rows = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (GameServer.Game g : games) {
            Map<String, Object> row = new HashMap<>();
            row.put("id", g.id);
            row.put("gtype", g.gtype);
            row.put("phrase", g.phrase);
            row.put("length", g.moves.size());
            for (int i = 0; i < 2; i++) {
                float rating = g.finished ? g.oldRatings[i] : g.players[i].rating;
                row.put("id" + i, g.players[i].id);
                row.put("name" + i, g.players[i].name);
                row.put("rating" + i, rating);
                row.put("dan" + i, GameServer.toDan(rating));
            }
            if (g.finished) {
                int winner = Games.winner(g.result), reason = g.result % 10000 / 1000;
                // The client reads WIN/LOSE as the side of the last move (odd length: slot 0) winning or losing.
                String status = winner == ((g.moves.size() & 1) ^ 1) ? "WIN" : "LOSE";
                row.put("finalStatus", winner < 0 || winner > 1 ? "DRAW" : reason < REASONS.length ? status + ":" + REASONS[reason] : status);
                row.put("ago", (int) ((now - g.endedAt) / 1000));
            }
            rows.add(row);
        }
        return rows;
    }

    private static Map<String, Object> entry(GameServer.User u, float rating) {
        Map<String, Object> m = new HashMap<>();
        m.put("name", u.name);
        m.put("rating", rating);
        return m;
    }

    /** A user by id, or by name in any case (the ranking and search open user pages by name). */
    static GameServer.User find(GameServer server, String idOrName) throws GameServer.ApiError {
        GameServer.User user = server.users.get(idOrName);
        for (GameServer.User u : users(server)) {
            if (user == null && u.name.equalsIgnoreCase(idOrName)) user = u;
        }
        if (user == null) throw new GameServer.ApiError("unknown");
        return user;
    }

    private static boolean played(GameServer.User u) {
        return u.win + u.loss + u.draw > 0;
    }

    /** 1 won, -1 lost, 0 drawn, for the player in slot. */
    private static int outcome(GameServer.Game g, int slot) {
        int winner = Games.winner(g.result);
        return winner == slot ? 1 : winner == 1 - slot ? -1 : 0;
    }

    private static List<GameServer.Game> games(GameServer server) {
        synchronized (server.games) {
            return new ArrayList<>(server.games.values());
        }
    }

    /** The finished games, oldest end first. */
    private static List<GameServer.Game> finished(GameServer server) {
        List<GameServer.Game> list = new ArrayList<>();
        for (GameServer.Game g : games(server)) if (g.finished) list.add(g);
        list.sort(Comparator.comparingLong(g -> g.endedAt));
        return list;
    }

    private static List<GameServer.User> users(GameServer server) {
        synchronized (server.users) {
            return new ArrayList<>(server.users.values());
        }
    }

    private static <T> List<T> slice(List<T> list, int from, int count) {
        int start = Math.min(Math.max(from, 0), list.size());
        return list.subList(start, Math.min(start + count, list.size()));
    }
}
