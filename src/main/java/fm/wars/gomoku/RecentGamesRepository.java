/*
 * Loads recent games, either for one user in one game type or for an attribute, from the same
 * server endpoint. It passes the decoded Result to listeners on the main thread. Result keeps each
 * game as a raw JSON object, and GameSummary builds a list row from one of them.
 */
package fm.wars.gomoku;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

// Recent games of a user or of an attribute, loaded from the game server.
public class RecentGamesRepository {
    public interface RecentGamesListener {
        void onGamesLoaded(RecentGamesRepository repo);
    }

    /** A finished game: a games-list row with its phrase, how it ended and how many seconds ago. */
    public static class GameSummary extends Analytics.GameRowItem {
        public String phrase, finalStatus;
        public int ago;

        public GameSummary(JsonObject g) {
            super(g);
            phrase = text(g, "phrase");
            finalStatus = text(g, "finalStatus");
            // The game object must carry "ago": g.get returns null for a missing key, and getAsInt
            // on it then throws.
            ago = g.get("ago").getAsInt();
        }
    }

    public static class Result {
        public String userId;
        public JsonObject[] games;
    }

    private static final RecentGamesRepository instance = new RecentGamesRepository();
    public Result result;
    private final Set<RecentGamesListener> listeners = new LinkedHashSet<>();

    public static RecentGamesRepository getInstance() {
        return instance;
    }

    public void addListener(RecentGamesListener listener) {
        listeners.add(listener);
    }

    public void removeListener(RecentGamesListener listener) {
        listeners.remove(listener);
    }

    public void loadAttrGames(String attr) {
        Map<String, Object> params = new HashMap<>();
        params.put("attr", attr);
        load(params);
    }

    public void loadUserGames(String gtype, String userId) {
        Map<String, Object> params = new HashMap<>();
        params.put("gtype", gtype);
        params.put("id", userId);
        load(params);
    }

    private void load(Map<String, Object> params) {
        ServerClient.post("/api/games/recent", params, new ServerClient.Callback() {
            public void onResult(JsonObject r) {
                // Whichever load answers last replaces result, whether it was a user load or an
                // attribute load.
                result = new Gson().fromJson(r, Result.class);
                // The loop runs over a copy, so a listener may remove itself while it is being
                // called.
                for (RecentGamesListener l : new ArrayList<>(listeners)) l.onGamesLoaded(RecentGamesRepository.this);
            }
            // On failure, result keeps its last value and no listener is called.
            public void onError(String error) {
            }
        });
    }
}
