package fm.wars.gomoku;

// The queue of solving problems fetched from the game server.
public class ProblemPool {
    public interface ProblemPoolListener {
        void resetProblems();
    }

    public static final String ICON = "";
    public static final String GUEST_NAME = "guest";
    public static final String UNKNOWN_ID = "unknown";

    public ProblemPool(ProblemPoolListener listener, int size) {
    }

    public static ProblemPool forVariant(String gtype) {
        return null;
    }

    public void refill() {
    }
}
