package fm.wars.gomoku;

import java.util.LinkedHashSet;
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
    }

    public void requestQuota(String userId, String token, String gtype) {
    }
}
