/*
 * Holds the solving problem ids fetched from the server, and ProblemManager2 walks through them.
 * The newest pool made is the one forVariant returns. refill() runs one request at a time; on
 * success it swaps in the new ids and calls the listener.
 */
package fm.wars.gomoku;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

// The queue of solving problems fetched from the game server; it fills itself when created.
public class ProblemPool {
    public interface ProblemPoolListener {
        void resetProblems();
    }

    public static final String ICON = "";
    public static final String GUEST_NAME = "guest";
    public static final String UNKNOWN_ID = "unknown";

    private static ProblemPool current;
    final List<String> ids = new ArrayList<>();
    private final ProblemPoolListener listener;
    private final int size;
    private boolean loading;

    public ProblemPool(ProblemPoolListener listener, int size) {
        this.listener = listener;
        this.size = size;
        // The newest pool made becomes the one forVariant returns.
        current = this;
        refill();
    }

    public static ProblemPool forVariant(String gtype) {
        return current;
    }

    // Replaces the queue with new problems from the server, then tells the listener.
    public void refill() {
        // A refill asked for while one is in flight is dropped, so at most one reply replaces the
        // list.
        if (loading) return;
        loading = true;
        // The request asks for size renju problems and sends the account credentials with it.
        ServerClient.post("/api/solving/problems", SolverSession.params("gtype", "renju", "count", size),
                new ServerClient.Callback() {
            @Override
            public void onResult(JsonObject result) {
                loading = false;
                // The old ids are cleared only when new ones have arrived.
                ids.clear();
                for (JsonElement id : result.getAsJsonArray("problems")) ids.add(id.getAsString());
                listener.resetProblems();
            }

            @Override
            public void onError(String error) {
                // Only the flag is cleared, so the old ids stay in place and a later refill can
                // try again.
                loading = false;
            }
        });
    }
}
