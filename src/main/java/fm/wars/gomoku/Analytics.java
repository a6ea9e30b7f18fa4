package fm.wars.gomoku;

import android.content.Context;
import android.os.Bundle;

import com.google.gson.JsonObject;

import java.util.LinkedHashSet;
import java.util.Set;

// Usage events, and the list of games in progress loaded from the game server.
public class Analytics {
    public interface GamesListListener {
        void onGamesLoaded(Analytics src);
        void onConnectionError(Analytics src);
        void onServerError(Analytics src);
        void onMaintenance(Analytics src);
    }

    public static class GameRowItem {
        public String id, id0, id1, name0, name1, gtype;
        public float rating0, rating1;
        public int dan0, dan1, length;

        public GameRowItem(JsonObject g) {
        }

        public String makeLengthString(Context context) {
            return "";
        }
    }

    public static class Result {
        public String gtype;
        public int length, page;
        public JsonObject[] games;
    }

    public Result result;
    private final Set<GamesListListener> listeners = new LinkedHashSet<>();

    public static void logEvent(String name, Bundle params) {
    }

    public void start(String gtype, int page, GamesListListener listener) {
        listeners.add(listener);
    }

    public void stop(GamesListListener listener) {
        listeners.remove(listener);
    }

    public void clear() {
    }

    public void fetch(String gtype, int page) {
    }

    public boolean isUserInGame(String userId, String gameId) {
        return false;
    }
}
