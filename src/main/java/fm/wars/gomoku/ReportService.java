/*
 * Sends reports about opponents and asks how many reports the user has left, passing both outcomes
 * to registered listeners on the main thread. Every request carries the user id, token and game
 * type built by params(). A report ends in onReportSent, with null on success or an error code on
 * failure. A quota request always ends in onQuotaLoaded.
 */
package fm.wars.gomoku;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

// Reports of opponents, sent to the game server, and the user's report quota.
public class ReportService {
    public interface ReportListener {
        void onReportSent(String error);
        void onQuotaLoaded(int quota);
    }

    private static final ReportService instance = new ReportService();
    private final Set<ReportListener> listeners = new LinkedHashSet<>();

    public static ReportService getInstance() {
        return instance;
    }

    public void addListener(ReportListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ReportListener listener) {
        listeners.remove(listener);
    }

    public void sendReport(String userId, String token, String opponentId, String gtype, String gameId, String reason, String detail) {
        Map<String, Object> params = params(userId, token, gtype);
        params.put("opponentId", opponentId);
        params.put("gameId", gameId);
        params.put("reason", reason);
        params.put("detail", detail);
        ServerClient.post("/api/report/send", params, new ServerClient.Callback() {
            @Override
            public void onResult(JsonObject result) {
                // A null error tells listeners the server accepted the report.
                for (ReportListener l : new ArrayList<>(listeners)) l.onReportSent(null);
            }

            @Override
            public void onError(String error) {
                // The error is the reply's "error" value, or ServerClient.CONNECTION_ERROR when
                // the request could not complete.
                for (ReportListener l : new ArrayList<>(listeners)) l.onReportSent(error);
            }
        });
    }

    /** The reports left; 0 when it cannot be loaded. */
    public void requestQuota(String userId, String token, String gtype) {
        ServerClient.post("/api/report/quota", params(userId, token, gtype), new ServerClient.Callback() {
            @Override
            public void onResult(JsonObject result) {
                // The reply must carry "quota"; without it, get returns null and getAsInt throws.
                loaded(result.get("quota").getAsInt());
            }

            @Override
            public void onError(String error) {
                // A failed request reaches listeners in the same way as a quota of 0.
                loaded(0);
            }
        });
    }

    private void loaded(int quota) {
        for (ReportListener l : new ArrayList<>(listeners)) l.onQuotaLoaded(quota);
    }

    /**
     * Each call builds a new map, so sendReport can add its own keys without touching another
     * request.
     */
    private static Map<String, Object> params(String userId, String token, String gtype) {
        Map<String, Object> params = new HashMap<>();
        params.put("userId", userId);
        params.put("token", token);
        params.put("gtype", gtype);
        return params;
    }
}
