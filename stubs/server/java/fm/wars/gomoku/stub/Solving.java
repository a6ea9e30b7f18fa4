// Part of the game server stand-in (see GameServer): timed solving. The problems are the practice problem files
// (src/main/assets/problems/<setId>.txt, one pdata a line; the side to move attacks); attempts, Elo-like solving
// ratings of users and problems, and each user's list of attempts.
package fm.wars.gomoku.stub;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

class Solving {
    static final String[] SETS = {"bg3", "bg5", "bg7", "bg9", "wg3", "wg5", "wg7", "wg9", "w1", "w3", "w5", "w7", "w9", "a11"};
    // Result codes 1-4; 1 (solved) is the only win. Late by more than GRACE_MS, "solved" counts as "timeup".
    static final List<String> RESULTS = List.of("solved", "dead", "resign", "timeup");
    static final long GRACE_MS = 5000;

    static class Problem {
        String id, pdata;
        int moves, pwin, ploss;
        float rating;
    }

    static class Attempt {
        String id;
        GameServer.User user;
        Problem problem;
        int isotope, limit, result, pwin, ploss, newUWin;
        long startedAt, endedAt;
        float newPR, oldUR, newUR;
    }

    final Map<String, Problem> problems = new HashMap<>();
    final Map<String, Attempt> attempts = new LinkedHashMap<>();
    final Random random = new Random();

    static void register(GameServer server) {
        Solving s = new Solving();
        s.load(Paths.get("src/main/assets/problems"));
        server.route("/api/solving/problems", req -> {
            List<String> ids = s.choose(server.auth(req));
            return Map.of("problems", ids.subList(0, Math.min(ids.size(), GameServer.num(req, "count", 20))));
        });
        server.route("/api/solving/start", req -> {
            GameServer.User user = server.auth(req);
            Problem p = s.problems.get(GameServer.str(req, "problemId"));
            if (p == null) {
                List<String> ids = s.choose(user);
                if (ids.isEmpty()) throw new GameServer.ApiError("no problems");
                p = s.problems.get(ids.get(0));
            }
            Attempt a = new Attempt();
            a.id = "s" + (s.attempts.size() + 1);
            a.user = user;
            a.problem = p;
            a.isotope = s.random.nextInt(8);
            a.limit = 30 + 10 * p.moves;
            a.startedAt = System.currentTimeMillis();
            a.oldUR = a.newUR = user.solvingRating;
            s.attempts.put(a.id, a);
            return state(a);
        });
        server.route("/api/solving/progress", req -> {
            Attempt a = s.live(server.auth(req), GameServer.str(req, "id"));
            return Map.of("left", a.startedAt + a.limit * 1000L - System.currentTimeMillis());
        });
        server.route("/api/solving/finish", req -> {
            Attempt a = s.live(server.auth(req), GameServer.str(req, "id"));
            int result = RESULTS.indexOf(GameServer.str(req, "reason")) + 1;
            if (result == 0) throw new GameServer.ApiError("reason");
            a.endedAt = System.currentTimeMillis();
            if (result == 1 && a.endedAt > a.startedAt + a.limit * 1000L + GRACE_MS) result = 4;
            finish(a, result);
            return state(a);
        });
        server.route("/api/solving/game", req -> {
            Attempt a = s.attempts.get(GameServer.str(req, "id"));
            if (a == null || a.result == 0) throw new GameServer.ApiError("not found");
            return state(a);
        });
        server.route("/api/solving/history", req -> {
            List<Map<String, Object>> games = new ArrayList<>();
            for (Attempt a : s.attempts.values()) {
                if (a.result == 0 || !a.user.id.equals(GameServer.str(req, "id"))) continue;
                Map<String, Object> g = state(a);
                g.put("_id", a.id);
                g.put("result", a.result);
                g.put("ago", (System.currentTimeMillis() - a.endedAt) / 1000);
                games.add(g);
            }
            Collections.reverse(games);
            return Map.of("games", games);
        });
    }

    void load(Path dir) {
        for (String set : SETS) {
            List<String> lines;
            try {
                lines = Files.readAllLines(dir.resolve(set + ".txt"));
            } catch (IOException e) {
                continue;
            }
            for (String line : lines) {
                if (line.isBlank()) continue;
                Problem p = new Problem();
                p.id = set + "-" + problems.size();
                p.pdata = line.trim();
                p.moves = Integer.parseInt(set.replaceAll("\\D", ""));
                p.rating = 1400 + 40 * p.moves;
                problems.put(p.id, p);
            }
        }
    }

    /** The problems in a random order, those the user has not solved yet first. */
    List<String> choose(GameServer.User user) {
        List<String> ids = new ArrayList<>(problems.keySet());
        Collections.shuffle(ids, random);
        for (Attempt a : attempts.values())
            if (a.user == user && a.result == 1 && ids.remove(a.problem.id)) ids.add(a.problem.id);
        return ids;
    }

    Attempt live(GameServer.User user, String id) throws GameServer.ApiError {
        Attempt a = attempts.get(id);
        if (a == null || a.user != user) throw new GameServer.ApiError("not found");
        if (a.result != 0) throw new GameServer.ApiError("finished");
        return a;
    }

    /** Elo with K = 32: the user plays the problem and scores 1 only when it is solved. */
    static void finish(Attempt a, int result) {
        Problem p = a.problem;
        GameServer.User u = a.user;
        float score = result == 1 ? 1 : 0;
        float change = GameServer.eloChange(u.solvingRating, p.rating, score);
        a.result = result;
        u.solvingRating += change;
        p.rating -= change;
        if (result == 1) {
            u.solvingWins++;
            p.ploss++;
        } else {
            p.pwin++;
        }
        a.newUR = u.solvingRating;
        a.newPR = p.rating;
        a.pwin = p.pwin;
        a.ploss = p.ploss;
        a.newUWin = u.solvingWins;
    }

    /** An attempt as the client's SolverSession.SolverState. */
    static Map<String, Object> state(Attempt a) {
        Map<String, Object> r = new HashMap<>();
        r.put("id", a.id);
        r.put("pdata", a.problem.pdata);
        r.put("isotope", a.isotope);
        r.put("limit", a.limit);
        r.put("live", a.result == 0);
        r.put("newPR", a.result == 0 ? a.problem.rating : a.newPR);
        r.put("pwin", a.result == 0 ? a.problem.pwin : a.pwin);
        r.put("ploss", a.result == 0 ? a.problem.ploss : a.ploss);
        r.put("oldUR", a.oldUR);
        r.put("newUR", a.newUR);
        r.put("newUWin", a.newUWin);
        return r;
    }
}
