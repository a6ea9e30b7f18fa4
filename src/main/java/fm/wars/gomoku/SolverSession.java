package fm.wars.gomoku;

import java.util.LinkedHashSet;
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
    public SolverState state;
    private final Set<SolverListener> listeners = new LinkedHashSet<>();

    public static SolverSession getInstance() {
        return instance;
    }

    public void addListener(SolverListener listener) {
        listeners.add(listener);
    }

    public void removeListener(SolverListener listener) {
        listeners.remove(listener);
    }

    public void loadGame(String gameId) {
    }

    public void start(String gtype) {
    }

    public void saveProgress() {
    }

    public void finish(String reason) {
    }

    public void stopLive() {
    }

    public void stop(String gtype) {
    }
}
