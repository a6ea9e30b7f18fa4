package fm.wars.gomoku;

import java.util.LinkedHashSet;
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
        public HistoryGame[] games;
    }

    private static final GameHistoryStore instance = new GameHistoryStore();
    public Data data;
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

    public void load(String id, String gtype) {
    }
}
