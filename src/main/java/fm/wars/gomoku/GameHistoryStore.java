/*
 * Holds one shared set of history games, fetched by load from the server and handed to every
 * registered listener through onGamesLoaded. Gson fills Data and HistoryGame from the answer by
 * field name. A failed request stores an empty Data, so after any finished load data holds that
 * load's result and listeners are always told.
 */
package fm.wars.gomoku;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

// A user's past solving attempts, loaded from the game server.
public class GameHistoryStore {
    public interface GameHistoryListener {
        void onHistoryChanged(GameHistoryStore store);
        void onGamesLoaded(GameHistoryStore store);
    }

    public static class HistoryGame {
        public String _id, pdata;
        public int result, isotope, pwin, ploss, ago;
        public float newPR;
    }

    public static class Data {
        public HistoryGame[] games = new HistoryGame[0];
    }

    private static final GameHistoryStore instance = new GameHistoryStore();
    public Data data;
    /**
     * A LinkedHashSet keeps listeners in the order they were added and ignores adding the same one
     * twice.
     */
    private final Set<GameHistoryListener> listeners = new LinkedHashSet<>();

    public static GameHistoryStore getInstance() {
        return instance;
    }

    public void addListener(GameHistoryListener listener) {
        listeners.add(listener);
    }

    public void removeListener(GameHistoryListener listener) {
        listeners.remove(listener);
    }

    // Ends in onGamesLoaded; a failed load lists no games.
    public void load(String id, String gtype) {
        Map<String, Object> params = SolverSession.params("id", id, "gtype", gtype);
        ServerClient.post("/api/solving/history", params, new ServerClient.Callback() {
            @Override
            public void onResult(JsonObject result) {
                loaded(new Gson().fromJson(result, Data.class));
            }

            @Override
            public void onError(String error) {
                loaded(new Data());
            }
        });
    }

    private void loaded(Data data) {
        // data is replaced before listeners are told, so they read the new games from the store.
        this.data = data;
        for (GameHistoryListener l : listeners) l.onGamesLoaded(this);
    }
}
