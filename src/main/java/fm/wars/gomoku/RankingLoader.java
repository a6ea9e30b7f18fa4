/*
 * Fetches ranking pages and user search results from the server and hands them to registered
 * listeners. Both kinds of request go through request(). It decodes the reply into a RankingPage
 * held in current, then calls onDataLoaded or onSearchResults on each listener on the main thread.
 * A search result also replaces the last ranking page in current.
 */
package fm.wars.gomoku;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

// Ranking pages and user search, loaded from the game server.
public class RankingLoader {
    public interface RankingListener {
        default void onDataLoaded(RankingLoader loader) { }
        default void onSearchResults(RankingLoader loader) { }
    }

    public static class RankingUser {
        public String name;
        public float rating;
    }

    public static class RankingPage {
        public String gtype;
        public int start, page, total;
        public RankingUser[] users;
    }

    private static final RankingLoader instance = new RankingLoader();
    public RankingPage current;
    /**
     * A listener added twice is kept once, and listeners are called in the order they were first
     * added.
     */
    private final Set<RankingListener> listeners = new LinkedHashSet<>();

    public static RankingLoader getInstance() {
        return instance;
    }

    public void addListener(RankingListener listener) {
        listeners.add(listener);
    }

    public void removeListener(RankingListener listener) {
        listeners.remove(listener);
    }

    public void load(String gtype, String category, String openingName, int page) {
        Map<String, Object> params = new HashMap<>();
        params.put("gtype", gtype);
        params.put("category", category);
        params.put("name", openingName);
        params.put("page", page);
        request("/api/ranking", params, false);
    }

    public void search(String prefix) {
        Map<String, Object> params = new HashMap<>();
        params.put("prefix", prefix);
        request("/api/users/search", params, true);
    }

    private void request(String path, Map<String, Object> params, final boolean search) {
        ServerClient.post(path, params, new ServerClient.Callback() {
            public void onResult(JsonObject r) {
                // Gson fills fields by name, so a field missing from the reply stays 0 or null.
                current = new Gson().fromJson(r, RankingPage.class);
                // The loop runs over a copy, so a listener may remove itself while it is being
                // called.
                for (RankingListener l : new ArrayList<>(listeners)) {
                    if (search) l.onSearchResults(RankingLoader.this);
                    else l.onDataLoaded(RankingLoader.this);
                }
            }
            // On failure, current keeps its last value and no listener is called.
            public void onError(String error) {
            }
        });
    }
}
