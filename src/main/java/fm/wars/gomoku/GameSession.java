package fm.wars.gomoku;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

// The live game connection: the game being played or watched, its moves and clocks, polled from the game server.
public class GameSession {
    public interface GameListener {
        void onReconnectRequest(GameSession session);
        void onGameFinished(GameSession session);
        void onWaitingCount(GameSession session, String gtype, int num);
        /** Called when the game ends: GameActivity shows the result from here. */
        void onGameStarted(GameSession session);
        void onGameJoined(GameSession session);
        void onEventReceived(GameSession session, GameEvent event);
        void onIdle(GameSession session);
        void onStateUpdated(GameSession session);
        void onConnectionError(GameSession session, int errorCode);
        void onDisconnected(GameSession session);
        void onWatcherCountChanged(GameSession session, int count);
        void onScoreUpdate(GameSession session, Map<String, String> score);
        void onError(GameSession session, String msg);
        void onOpponentMissing(Map<String, String> message);
        void onMaintenance(GameSession session);
        void onNotice(GameSession session, String message);
    }

    public static class PlayerSlot {
        public String id;
        public String name;
        public int dan;
        public float rating;
        public float oldR, newR;
        public int oldD, newD;
        public int oldW;
        public int left;
    }

    public static class MoveInfo {
        public String notation;
        public int time;
    }

    public static class GameEvent {
        public String type;
    }

    public static class GameInfo {
        public String id;
        public String gtype;
        public String phrase;
        public String rule;
        public boolean finished;
        public boolean local;
        public PlayerSlot[] players = {new PlayerSlot(), new PlayerSlot()};
    }

    private static final GameSession instance = new GameSession();

    public GameInfo info = new GameInfo();
    public int mySlot = -1;
    private boolean loaded;
    private int resultCode;
    private final List<MoveInfo> moves = new ArrayList<>();
    private final Set<GameListener> listeners = new LinkedHashSet<>();

    public static GameSession getInstance() {
        return instance;
    }

    public void addListener(GameListener listener) {
        listeners.add(listener);
    }

    public void removeListener(GameListener listener) {
        listeners.remove(listener);
    }

    public boolean isLoaded() {
        return loaded;
    }

    public int moveCount() {
        return moves.size();
    }

    public int resultCode() {
        return resultCode;
    }

    public void requestGame(String gtype, String phrase, int customTcb, int customTci, int unused, Object unusedRef, String rule) {
    }

    public void joinGame(String gtype, String gameId, String phrase) {
    }

    public void leaveGame(String gameId, String userId, String token) {
    }

    public boolean canPlay() {
        return false;
    }

    public int currentSide() {
        return moves.size() % 2;
    }

    public void resign(int timeTaken) {
    }

    public void notifyTimeout(int side, int timeTaken) {
    }

    public ClockState[] clocksAt(int moveIndex) {
        return new ClockState[] {new ClockState(0, 0), new ClockState(0, 0)};
    }

    public PlayerSlot playerAt(int side) {
        return info.players[side];
    }

    public MoveInfo moveAt(int moveIndex) {
        if (moves.isEmpty()) return null;
        return moves.get(moveIndex < 0 ? moves.size() - 1 : moveIndex);
    }

    public int boardSize() {
        return 15;
    }

    public void sendMove(String notation, String ruleMessage, int timeConsumed) {
    }

    public boolean isReportable() {
        return false;
    }

    public String shareSubject(Context context) {
        return "";
    }

    public String shareText() {
        return "";
    }
}
