/*
 * Logs usage events and loads pages of the server's list of games in progress. fetch posts the
 * request and tags it with a counter. Only the newest request's answer is stored in result and
 * passed to the listeners registered by start; clear or a later fetch makes earlier answers be
 * ignored. GameRowItem turns one game's JSON into the fields of a list row.
 */
package fm.wars.gomoku;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

// Usage events, and the list of games in progress loaded from the game server.
public class Analytics {
    public interface GamesListListener {
        void onGamesLoaded(Analytics src);
        void onConnectionError(Analytics src);
        void onServerError(Analytics src);
        void onMaintenance(Analytics src);
    }

    /**
     * One entry of result.games with its fields read out; text fields that are absent or JSON null
     * become null.
     */
    public static class GameRowItem {
        public String id, id0, id1, name0, name1, gtype;
        public float rating0, rating1;
        public int dan0, dan1, length;

        public GameRowItem(JsonObject g) {
            id = text(g, "id");
            id0 = text(g, "id0");
            id1 = text(g, "id1");
            name0 = text(g, "name0");
            name1 = text(g, "name1");
            gtype = text(g, "gtype");
            rating0 = g.get("rating0").getAsFloat();
            rating1 = g.get("rating1").getAsFloat();
            dan0 = g.get("dan0").getAsInt();
            dan1 = g.get("dan1").getAsInt();
            length = g.get("length").getAsInt();
        }

        static String text(JsonObject g, String key) {
            JsonElement e = g.get(key);
            return e == null || e.isJsonNull() ? null : e.getAsString();
        }

        public String makeLengthString(Context context) {
            return context.getString(R.string.moves_played, length);
        }
    }

    public static class Result {
        public String gtype;
        public int length, page;
        public JsonObject[] games;
    }

    private static final Gson gson = new Gson();
    public Result result;
    private final Set<GamesListListener> listeners = new LinkedHashSet<>();
    /**
     * Number of the latest fetch; an answer whose captured number differs is stale.
     */
    private int requests;

    public static void logEvent(String name, Bundle params) {
        // Only writes to the Android log under the tag "Analytics".
        Log.i("Analytics", name + (params != null ? " " + params : ""));
    }

    public void start(String gtype, int page, GamesListListener listener) {
        listeners.add(listener);
        // The listener is added before fetching so that it hears this request's answer.
        fetch(gtype, page);
    }

    public void stop(GamesListListener listener) {
        // Does not cancel the request; its answer still updates result.
        listeners.remove(listener);
    }

    /** Drops the answers of the requests still under way; result stays for the rows on screen. */
    public void clear() {
        requests++;
    }

    public void fetch(String gtype, int page) {
        // Example: fetch page 1 (number 1), then page 2 (number 2); when page 1's answer arrives,
        // 1 differs from 2, so it is dropped.
        final int request = ++requests;
        Map<String, Object> params = new HashMap<>();
        params.put("gtype", gtype);
        params.put("page", page);
        ServerClient.post("/api/games/list", params, new ServerClient.Callback() {
            public void onResult(JsonObject r) {
                if (request != requests) return;
                // Gson fills Result's fields from the answer's keys of the same names.
                result = gson.fromJson(r, Result.class);
                for (GamesListListener l : new ArrayList<>(listeners)) l.onGamesLoaded(Analytics.this);
            }
            public void onError(String error) {
                if (request != requests) return;
                for (GamesListListener l : new ArrayList<>(listeners)) {
                    // Only the ServerClient.CONNECTION_ERROR string counts as a connection
                    // problem; any other error is reported as a server error.
                    if (error.equals(ServerClient.CONNECTION_ERROR)) l.onConnectionError(Analytics.this);
                    else l.onServerError(Analytics.this);
                }
            }
        });
    }

    public boolean isUserInGame(String userId, String gameId) {
        if (result == null) return false;
        // A GameRowItem is built for each game just to compare its ids.
        for (JsonObject g : result.games) {
            GameRowItem row = new GameRowItem(g);
            if (row.id.equals(gameId) && (userId.equals(row.id0) || userId.equals(row.id1))) return true;
        }
        return false;
    }
}
