package fm.wars.gomoku;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

// A user's profile and records by category, loaded from the game server and shared by the user screens.
public class KakoiLoader {
    public interface KakoiListener {
        void onDataChanged(KakoiLoader loader);
    }

    public static class PromoteConditions {
        public int win, streak, rating;
    }

    public static class KakoiInfo {
        public String id, name, gtype, error, url;
        public float rating, hiddenR, high, solvingR, solvingHiddenR;
        public int dan, upper, among, win, loss, draw, winSince, streakSince, streak, maxStreak;
        /** "category/sub/rating/win/loss/draw" */
        public String[] srecords = {};
        /** "game/rating" */
        public String[] records;
        /** "category/name/rating/win/loss/draw/gameId" */
        public String[] entries = {};
        public PromoteConditions conditions;
    }

    private static final KakoiLoader instance = new KakoiLoader();
    public KakoiInfo info;
    private final Set<KakoiListener> listeners = new LinkedHashSet<>();

    public static KakoiLoader getInstance() {
        return instance;
    }

    public void addListener(KakoiListener listener) {
        listeners.add(listener);
    }

    public void removeListener(KakoiListener listener) {
        listeners.remove(listener);
    }

    public void load(String gtype, String id, String token) {
    }

    public String[] getEntries(String category) {
        List<String> result = new ArrayList<>();
        if (info != null) {
            for (String entry : info.entries) {
                if (entry.startsWith(category + "/")) result.add(entry);
            }
        }
        return result.toArray(new String[0]);
    }
}
