package fm.wars.gomoku;

import java.util.LinkedHashSet;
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
    }

    public void search(String prefix) {
    }
}
