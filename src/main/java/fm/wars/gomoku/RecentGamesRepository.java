package fm.wars.gomoku;

import com.google.gson.JsonObject;

import java.util.LinkedHashSet;
import java.util.Set;

// Recent games of a user or of an attribute, loaded from the game server.
public class RecentGamesRepository {
    public interface RecentGamesListener {
        void onGamesLoaded(RecentGamesRepository repo);
    }

    public static class GameSummary {
        public String id, id0, id1, name0, name1, gtype, phrase, finalStatus;
        public float rating0, rating1;
        public int dan0, dan1, length, ago;

        public GameSummary(JsonObject g) {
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
    }

    public void loadUserGames(String gtype, String userId) {
    }
}
