/*
 * Runs timed solving attempts against the server and tells listeners what happened. start() and
 * loadGame() fetch a new SolverState and fire onSolverStarted. finish() ends a live attempt and
 * fires onSolverFinished with the server's final state. saveProgress() only informs the server.
 * Every reply arrives on the main thread through request(), which uses the started flag and the
 * state the request was sent for to decide whether the reply may replace state.
 */
package fm.wars.gomoku;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

// A timed solving attempt on the game server, live or loaded for replay.
public class SolverSession {
    public interface SolverListener {
        void onSolverStarted(SolverSession session);
        void onSolverEvent(SolverSession session, SolverEvent event);
        void onSolverCommand(SolverSession session, String command);
        void onSolverNotice(SolverSession session, String notice);
        void onSolverFinished(SolverSession session);
    }

    public static class SolverEvent {
        public String type;
    }

    public static class SolverState {
        public String id, pdata, error;
        public int isotope, limit, pwin, ploss, newUWin;
        public boolean live;
        public float newPR, newUR, oldUR;
    }

    private static final SolverSession instance = new SolverSession();
    private static final Gson gson = new Gson();
    public SolverState state;
    private final Set<SolverListener> listeners = new LinkedHashSet<>();

    public static SolverSession getInstance() {
        return instance;
    }

    // The account's credentials plus the given keys and values.
    static Map<String, Object> params(Object... keysAndValues) {
        Map<String, Object> params = Account.getInstance().credentials();
        // Keys and values alternate, so params("id", 5) adds id=5 to the credentials. Each key
        // must be a String, or the cast throws.
        for (int i = 0; i < keysAndValues.length; i += 2)
            params.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return params;
    }

    public void addListener(SolverListener listener) {
        listeners.add(listener);
    }

    public void removeListener(SolverListener listener) {
        listeners.remove(listener);
    }

    public void loadGame(String gameId) {
        request("/api/solving/game", params("id", gameId), true);
    }

    // Starts the problem that ProblemManager2.nextProblem() picked, or one of the server's choice.
    public void start(String gtype) {
        ProblemManager2 problems = ProblemManager2.getInstance();
        request("/api/solving/start", params("gtype", gtype, "problemId", problems.problemId), true);
        // The id is cleared once sent, so a later start with no new pick lets the server choose.
        problems.problemId = null;
    }

    public void saveProgress() {
        // A null started means the reply is ignored, so progress saves never change state or call
        // listeners.
        if (state != null && state.live)
            request("/api/solving/progress", params("id", state.id), null);
    }

    // reason: "solved", "dead", "resign" or "timeup". A live attempt finishes once.
    public void finish(String reason) {
        if (state == null || !state.live) return;
        // The flag is cleared before the request goes out, so a second finish returns at the check
        // above. For example, stop() after stopLive() sends nothing more.
        state.live = false;
        request("/api/solving/finish", params("id", state.id, "reason", reason), false);
    }

    public void stopLive() {
        finish("solved");
    }

    // Leaving the screen gives up a live attempt.
    public void stop(String gtype) {
        finish("resign");
    }

    // started: true fires onSolverStarted, false onSolverFinished, null nothing; errors fire onSolverFinished.
    // Only a start or a load may replace the state that other requests were sent for.
    private void request(String path, Map<String, Object> params, final Boolean started) {
        // This records the state at send time, so the reply can tell whether a start or load
        // replaced it meanwhile.
        final SolverState sent = state;
        ServerClient.post(path, params, new ServerClient.Callback() {
            @Override
            public void onResult(JsonObject result) {
                // Progress replies (null) always return here. A finish reply (false) returns when
                // state has changed since sending. Start and load replies (true) always replace
                // state.
                if (started == null || !started && state != sent) return;
                state = gson.fromJson(result, SolverState.class);
                for (SolverListener l : new ArrayList<>(listeners)) {
                    if (started) l.onSolverStarted(SolverSession.this);
                    else l.onSolverFinished(SolverSession.this);
                }
            }

            @Override
            public void onError(String error) {
                // Errors from a start or load are always reported. Other errors are reported only
                // if state is still the one they were sent for.
                if (started != Boolean.TRUE && state != sent) return;
                // An error that arrives before any state exists gets an empty state to carry the
                // error code.
                if (state == null) state = new SolverState();
                state.error = error;
                for (SolverListener l : new ArrayList<>(listeners)) {
                    l.onSolverFinished(SolverSession.this);
                    // The error code "user" is also passed on as the command "user", right after
                    // the finished notice.
                    if (error.equals("user")) l.onSolverCommand(SolverSession.this, "user");
                }
            }
        });
    }
}
