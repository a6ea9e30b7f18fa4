// Part of the game server stand-in (see GameServer): matchmaking, games (moves, clocks, resign, timeout, five),
// ratings, spectators, and reports of opponents with their quota.
package fm.wars.gomoku.stub;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

class Games {
    static final int REPORT_QUOTA = 1;
    // A side whose turn runs this long past its clock loses without telling (it left, or went silent).
    static final long GRACE_MS = 10000;

    static void register(GameServer server) {
        Map<String, GameServer.Game> waiting = new LinkedHashMap<>();
        Map<GameServer.User, List<JsonObject>> reports = new WeakHashMap<>();
        server.route("/api/game/request", req -> {
            GameServer.User user = server.auth(req);
            for (GameServer.Game g : server.games.values()) {
                if (!g.finished && (g.players[0] == user || g.players[1] == user)) return Map.of("id", g.id);
            }
            String gtype = GameServer.str(req, "gtype"), phrase = GameServer.str(req, "phrase");
            if (phrase != null && !phrase.matches("[0-9a-zA-Z]{2,8}")) phrase = null;
            String key = phrase != null ? "phrase:" + phrase : gtype;
            long now = System.currentTimeMillis();
            waiting.values().removeIf(g -> g.players[0] == user || now - g.startedAt > 5000);
            GameServer.Game g = waiting.remove(key);
            if (g == null) {
                g = new GameServer.Game();
                g.gtype = gtype;
                g.phrase = phrase;
                g.rule = "TANAKOV".equals(GameServer.str(req, "rule")) ? "TANAKOV" : null;
                g.tcb = GameServer.num(req, "tcb", 0);
                g.tci = GameServer.num(req, "tci", 0);
                if (phrase == null || g.tcb <= 0) {
                    g.tcb = 600;
                    g.tci = 0;
                }
                g.players[0] = user;
                waiting.put(key, g);
                return Map.of("waiting", waiting.values().stream().filter(w -> w.gtype.equals(gtype)).count());
            }
            g.players[1] = user;
            g.id = "g" + (server.games.size() + 1);
            g.startedAt = g.turnAt = now;
            for (int i = 0; i < 2; i++) {
                g.oldRatings[i] = g.newRatings[i] = g.players[i].rating;
                g.oldWins[i] = g.players[i].win;
                g.clocks[i] = g.tcb * 1000L;
            }
            server.games.put(g.id, g);
            return Map.of("id", g.id);
        });
        server.route("/api/game/state", req -> state(server, game(server, req), req));
        server.route("/api/game/leave", req -> {
            GameServer.User user = caller(server, req);
            waiting.values().removeIf(g -> g.players[0] == user);
            GameServer.Game g = server.games.get(GameServer.str(req, "gameId"));
            if (g != null && !g.finished && slot(g, user) >= 0) g.left[slot(g, user)] = 1;
            if (g != null) g.watchers.remove(GameServer.str(req, "viewer"));
            return null;
        });
        server.route("/api/game/move", req -> {
            GameServer.Game g = game(server, req);
            int side = mover(server, g, req);
            String move = GameServer.str(req, "move");
            int time = GameServer.num(req, "time", 0);
            g.moves.add(move);
            g.times.add(time);
            int five = five(g);
            if (five < 0 || "WIN:MATE".equals(GameServer.str(req, "rule")) && five == 0) {
                g.moves.remove(g.moves.size() - 1);
                g.times.remove(g.times.size() - 1);
                throw new GameServer.ApiError("illegal");
            }
            g.clocks[side] -= time;
            g.turnAt = System.currentTimeMillis();
            if (g.clocks[side] < 0) finish(server, g, (2 - side) * 10000 + 2000);
            else if (five > 0) finish(server, g, (side + 1) * 10000);
            else g.clocks[side] += g.tci * 1000L;
            return state(server, g, req);
        });
        server.route("/api/game/resign", req -> {
            GameServer.Game g = game(server, req);
            int side = slot(g, server.auth(req));
            if (side < 0 || g.finished) throw new GameServer.ApiError("finished");
            if (side == turn(g)) g.clocks[side] -= GameServer.num(req, "time", 0);
            finish(server, g, (2 - side) * 10000 + 1000);
            return state(server, g, req);
        });
        server.route("/api/game/timeout", req -> {
            GameServer.Game g = game(server, req);
            int side = mover(server, g, req);
            int time = GameServer.num(req, "time", 0);
            if (side != GameServer.num(req, "side", -1) || time < g.clocks[side]) throw new GameServer.ApiError("time");
            g.clocks[side] -= time;
            finish(server, g, (2 - side) * 10000 + 2000);
            return state(server, g, req);
        });
        server.route("/api/report/quota", req ->
                Map.of("quota", REPORT_QUOTA - reports.computeIfAbsent(server.auth(req), u -> new ArrayList<>()).size()));
        server.route("/api/report/send", req -> {
            GameServer.User user = server.auth(req);
            List<JsonObject> sent = reports.computeIfAbsent(user, u -> new ArrayList<>());
            if (sent.size() >= REPORT_QUOTA) throw new GameServer.ApiError("quota");
            GameServer.Game g = server.games.get(GameServer.str(req, "gameId"));
            int side = g == null ? -1 : slot(g, user);
            if (side < 0 || !g.players[side ^ 1].id.equals(GameServer.str(req, "opponentId")))
                throw new GameServer.ApiError("game");
            sent.add(req);
            return null;
        });
    }

    static GameServer.Game game(GameServer server, JsonObject req) throws GameServer.ApiError {
        GameServer.Game g = server.games.get(GameServer.str(req, "gameId"));
        if (g == null) throw new GameServer.ApiError("finished");
        return g;
    }

    /** The user a request names, or null (a spectator who is not logged in). */
    static GameServer.User caller(GameServer server, JsonObject req) {
        try {
            return server.auth(req);
        } catch (GameServer.ApiError e) {
            return null;
        }
    }

    static int slot(GameServer.Game g, GameServer.User user) {
        return g.players[0] == user ? 0 : g.players[1] == user ? 1 : -1;
    }

    /** The slot of the caller, who must be the side to move of a game in progress. */
    static int mover(GameServer server, GameServer.Game g, JsonObject req) throws GameServer.ApiError {
        int side = slot(g, server.auth(req));
        if (g.finished) throw new GameServer.ApiError("finished");
        if (side < 0 || side != turn(g)) throw new GameServer.ApiError("turn");
        return side;
    }

    /** The slot to move, through the swap opening: the slot whose colour is the stone count's parity. */
    static int turn(GameServer.Game g) {
        int stones = 0, choice = -1;
        for (String m : g.moves) {
            if (m.startsWith("CHOOSE:")) choice = m.endsWith("B") ? 0 : 1;
            else stones += m.startsWith("SWAP:") ? 3 : 1;
            if (m.startsWith("SETUP:")) choice = 1;
        }
        return (choice == 0 ? 1 : 0) == (stones & 1) ? 0 : 1;
    }

    /** 1 when the last stone makes five (black exactly five, white five or more), 0 if not, -1 on a bad move. */
    static int five(GameServer.Game g) {
        int[][] b = new int[15][15];
        int n = 0, x = 0, y = 0;
        for (String m : g.moves) {
            if (m.startsWith("CHOOSE:")) continue;
            for (String cell : m.substring(m.lastIndexOf(':') + 1).split(",")) {
                if (!cell.matches("[a-o]([1-9]|1[0-5])")) return -1;
                x = cell.charAt(0) - 'a';
                y = Integer.parseInt(cell.substring(1)) - 1;
                if (b[x][y] != 0) return -1;
                b[x][y] = 1 + (n++ & 1);
            }
        }
        if (n == 0) return 0;
        int s = b[x][y];
        for (int[] d : new int[][] {{1, 0}, {0, 1}, {1, 1}, {1, -1}}) {
            int run = 1;
            for (int k = -1; k <= 1; k += 2) {
                for (int i = x + k * d[0], j = y + k * d[1]; i >= 0 && i < 15 && j >= 0 && j < 15 && b[i][j] == s;
                        i += k * d[0], j += k * d[1]) run++;
            }
            if (s == 1 ? run == 5 : run >= 5) return 1;
        }
        return 0;
    }

    /** Ends the game with a result code and updates both ratings (Elo, K = 32) and records. */
    static void finish(GameServer server, GameServer.Game g, int result) {
        g.finished = true;
        g.result = result;
        g.endedAt = System.currentTimeMillis();
        int winner = winner(result);
        for (int i = 0; i < 2; i++) {
            GameServer.User u = g.players[i];
            float score = winner < 0 ? 0.5f : winner == i ? 1 : 0;
            u.rating = g.newRatings[i] = g.oldRatings[i] + GameServer.eloChange(g.oldRatings[i], g.oldRatings[i ^ 1], score);
            if (winner < 0) u.draw++;
            else if (winner == i) u.win++;
            else u.loss++;
        }
    }

    /** The winner's slot that a result code names (-1 for none). */
    static int winner(int result) {
        return result / 10000 - 1;
    }

    /** What a client polls: players, moves with times, clock settings, result, watchers, and for a player the score. */
    static Map<String, Object> state(GameServer server, GameServer.Game g, JsonObject req) {
        long now = System.currentTimeMillis();
        GameServer.User user = caller(server, req);
        int me = slot(g, user);
        if (me >= 0) g.left[me] = 0;
        else g.watchers.put(GameServer.str(req, "viewer"), now);
        int turn = turn(g);
        if (!g.finished && now - g.turnAt > g.clocks[turn] + GRACE_MS)
            finish(server, g, (2 - turn) * 10000 + (g.left[turn] != 0 ? 3000 : 2000));
        g.watchers.values().removeIf(seen -> now - seen > 5000);
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("id", g.id);
        r.put("gtype", g.gtype);
        r.put("phrase", g.phrase);
        r.put("rule", g.rule);
        r.put("tcb", g.tcb);
        r.put("tci", g.tci);
        r.put("finished", g.finished);
        r.put("result", g.result);
        r.put("watchers", g.watchers.size());
        List<Map<String, Object>> players = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            Map<String, Object> p = new HashMap<>();
            p.put("id", g.players[i].id);
            p.put("name", g.players[i].name);
            p.put("rating", g.oldRatings[i]);
            p.put("dan", GameServer.toDan(g.oldRatings[i]));
            p.put("oldR", g.oldRatings[i]);
            p.put("newR", g.newRatings[i]);
            p.put("oldD", GameServer.toDan(g.oldRatings[i]));
            p.put("newD", GameServer.toDan(g.newRatings[i]));
            p.put("oldW", g.oldWins[i]);
            p.put("left", g.left[i]);
            players.add(p);
        }
        r.put("players", players);
        List<Map<String, Object>> moves = new ArrayList<>();
        for (int i = 0; i < g.moves.size(); i++) moves.add(Map.of("notation", g.moves.get(i), "time", g.times.get(i)));
        r.put("moves", moves);
        if (g.finished && me >= 0) {
            int rank = 0;
            for (GameServer.User u : server.users.values()) if (u.rating > user.rating) rank++;
            r.put("score", Map.of("name", user.name,
                    "score", (int)user.rating + "/" + user.win + "/" + user.loss + "/" + user.draw + "/"
                            + (g.newRatings[me] - g.oldRatings[me]),
                    "rank", rank + "/" + server.users.size()));
        }
        return r;
    }
}
