/*
 * Loads one user's page for a game type from the server into the shared info and tells every
 * listener through onDataChanged, on success or failure. Gson fills KakoiInfo from the answer by
 * field name; records and entries are slash-separated strings whose fields are listed on each
 * field. getEntries picks the entries of one category from the current info.
 */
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
        Map<String, Object> params = new HashMap<>();
        params.put("gtype", gtype);
        params.put("id", id);
        ServerClient.post("/api/users/page", params, new ServerClient.Callback() {
            public void onResult(JsonObject r) {
                loaded(new Gson().fromJson(r, KakoiInfo.class));
            }
            public void onError(String error) {
                // A failed load still gives listeners an info, marked with ProblemPool.UNKNOWN_ID
                // and carrying the error text, so they can tell it from a real user.
                KakoiInfo failed = new KakoiInfo();
                failed.id = ProblemPool.UNKNOWN_ID;
                failed.error = error;
                loaded(failed);
            }
        });
    }

    private void loaded(KakoiInfo loaded) {
        info = loaded;
        // Listeners are told over a copy, so one may remove itself inside onDataChanged.
        for (KakoiListener l : new ArrayList<>(listeners)) l.onDataChanged(this);
    }

    public String[] getEntries(String category) {
        List<String> result = new ArrayList<>();
        // Before any load the result is empty.
        if (info != null) {
            for (String entry : info.entries) {
                // The slash is part of the match, so "opening" takes
                // "opening/kagetsu/1500/3/1/0/g1" but not an entry of a category such as
                // "openings".
                if (entry.startsWith(category + "/")) result.add(entry);
            }
        }
        return result.toArray(new String[0]);
    }
}
