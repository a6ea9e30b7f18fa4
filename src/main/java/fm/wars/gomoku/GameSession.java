/*
 * Keeps the one game the app is showing and follows it by polling the server once a second.
 * requestGame polls until the server names a game and then calls joinGame, which polls the game's
 * state until it is finished. Each state answer goes through update, which rebuilds info, moves
 * and the clock settings and tells the listeners what changed. Player actions go through act and
 * come back as a new state. The generation counter ties each answer to the latest requestGame,
 * joinGame or leaveGame, so answers to older loops are dropped and those loops stop.
 */
package fm.wars.gomoku;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

// The live game connection: the game being played or watched, its moves and clocks, polled from the game server.
public class GameSession {
    public interface GameListener {
        void onReconnectRequest(GameSession session);
        void onGameFinished(GameSession session);
        void onWaitingCount(GameSession session, String gtype, int num);
        /** Called when the game ends: GameActivity shows the result from here. */
        void onGameEnded(GameSession session);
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
        int side;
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
    /**
     * A single thread runs every delayed poll, one second after it is scheduled.
     */
    private static final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
    private static final Gson gson = new Gson();
    /**
     * Error strings matching this pattern as a whole, such as "life" or one starting "frozen:", go
     * to onNotice instead of onError.
     */
    private static final String NOTICES = "life|user|version|need_authentication|(frozen|require_solving_\\w+):.*";

    public GameInfo info = new GameInfo();
    /**
     * 0 or 1 when the logged-in user plays in this game, else -1 for a watcher or a logged-out
     * user.
     */
    public int mySlot = -1;
    private boolean loaded, sending;
    /**
     * tcb and tci are the main time and the increment per move as the server sends them; clocksAt
     * multiplies both by 1000, so they are taken as seconds. failures counts connection errors in
     * a row on polls.
     */
    private int resultCode, tcb, tci, watchers, generation, failures;
    private List<MoveInfo> moves = new ArrayList<>();
    private final Set<GameListener> listeners = new LinkedHashSet<>();
    /**
     * Drawn once per instance and sent with every request as the viewer.
     */
    private final String viewer = UUID.randomUUID().toString();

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

    /** Waits on the server for an opponent of this type, or of this phrase with its clock and rule, then joins. */
    public void requestGame(final String gtype, final String phrase, int customTcb, int customTci, int unused, Object unusedRef, String rule) {
        // Raising generation first makes any earlier poll loop drop its answers and stop.
        final int gen = ++generation;
        loaded = false;
        moves = new ArrayList<>();
        info = new GameInfo();
        info.gtype = gtype;
        info.phrase = phrase;
        // gameId is null here, since no game has been named yet.
        final Map<String, Object> params = params(null);
        params.put("gtype", gtype);
        params.put("phrase", phrase);
        params.put("tcb", customTcb);
        params.put("tci", customTci);
        params.put("rule", rule);
        new Runnable() {
            @Override
            public void run() {
                // The Runnable reschedules itself: it goes to later while the server still waits
                // for an opponent, and to call as the poll to retry after a connection error.
                final Runnable poll = this;
                call(gen, "/api/game/request", params, new Result() {
                    @Override
                    public void on(JsonObject r) {
                        if (r.has("id")) {
                            // joinGame raises generation again, so this loop ends here.
                            joinGame(gtype, r.get("id").getAsString(), phrase);
                        } else {
                            for (GameListener l : listeners()) l.onWaitingCount(GameSession.this, gtype, r.get("waiting").getAsInt());
                            later(poll);
                        }
                    }
                }, poll);
            }
        }.run();
    }

    /** Loads a game to play, watch or replay, and follows it while it goes on. */
    public void joinGame(String gtype, String gameId, String phrase) {
        final int gen = ++generation;
        final Map<String, Object> params = params(gameId);
        new Runnable() {
            // False until the first state arrives; that first update skips the change events, and
            // onGameJoined is sent instead.
            boolean joined;

            @Override
            public void run() {
                final Runnable poll = this;
                call(gen, "/api/game/state", params, new Result() {
                    @Override
                    public void on(JsonObject r) {
                        update(r, !joined);
                        if (!joined) for (GameListener l : listeners()) l.onGameJoined(GameSession.this);
                        joined = true;
                        // Polling stops once the state says finished; an error answer also ends
                        // it, since call retries only connection errors.
                        if (!info.finished) later(poll);
                    }
                }, poll);
            }
        }.run();
    }

    public void leaveGame(String gameId, String userId, String token) {
        // Raising generation drops the answers of the running poll, so it stops following the
        // game.
        ++generation;
        ServerClient.post("/api/game/leave", params(gameId), null);
    }

    public boolean canPlay() {
        // sending keeps a second action from being sent before the answer to the first arrives or
        // it fails.
        return loaded && !info.finished && !sending && mySlot >= 0 && currentSide() == mySlot;
    }

    /** The slot to move, from the board's colours (swap opening included). */
    public int currentSide() {
        Board board = new Board();
        board.load(this, -1, -1, null);
        // Slot 0 moves when colorOf(0) equals the move count's parity, e.g. 0 after 4 moves;
        // otherwise slot 1 does.
        return board.colorOf(0) == (board.getMoveCount() & 1) ? 0 : 1;
    }

    public void resign(int timeTaken) {
        act("/api/game/resign", timeTaken);
    }

    public void notifyTimeout(int side, int timeTaken) {
        act("/api/game/timeout", timeTaken, "side", side);
    }

    /** Both clocks after moveIndex moves (-1: all): the main time less the time used, plus the increment per move. */
    public ClockState[] clocksAt(int moveIndex) {
        // Both sides start from tcb seconds, in ms.
        long[] left = {tcb * 1000L, tcb * 1000L};
        // moveIndex is clipped to the moves held, so a large index counts all of them.
        int n = moveIndex < 0 ? moves.size() : Math.min(moveIndex, moves.size());
        for (int i = 0; i < n; i++) {
            MoveInfo m = moves.get(i);
            // Each move costs its time in ms less the increment: with tcb 600 and tci 5, a move of
            // 12000 ms takes 7000 off 600000, leaving 593000; a move faster than the increment
            // adds time.
            left[m.side] -= m.time - tci * 1000L;
        }
        // The byoyomi is always 0 here, so such a clock expires once its main time is at or below
        // zero.
        return new ClockState[] {new ClockState(left[0], 0), new ClockState(left[1], 0)};
    }

    public PlayerSlot playerAt(int side) {
        return info.players[side];
    }

    /** The moveIndex-th move, counted from 1; -1 is the latest; null for 0 or past the end. */
    public MoveInfo moveAt(int moveIndex) {
        // -1 maps to moves.size(), the last move, since indexes count from 1.
        int i = moveIndex < 0 ? moves.size() : moveIndex;
        return i < 1 || i > moves.size() ? null : moves.get(i - 1);
    }

    public int boardSize() {
        return 15;
    }

    public void sendMove(String notation, String ruleMessage, int timeConsumed) {
        act("/api/game/move", timeConsumed, "move", notation, "rule", ruleMessage);
    }

    public boolean isReportable() {
        return loaded && info.finished && mySlot >= 0;
    }

    public String shareSubject(Context context) {
        return context.getString(R.string.kif_subject_format, info.players[0].name, info.players[1].name,
                GameFormats.gtypeLabel(context, info.gtype));
    }

    /** The record: players, then one move a line with the seconds it took. */
    public String shareText() {
        StringBuilder sb = new StringBuilder(info.players[0].name + " - " + info.players[1].name + "\n");
        // time is in ms and divided with integer division, so 12500 prints as "12s".
        for (int i = 1; i <= moves.size(); i++)
            sb.append(i).append(". ").append(moveAt(i).notation).append(" (").append(moveAt(i).time / 1000).append("s)\n");
        return sb.toString();
    }

    private Map<String, Object> params(String gameId) {
        // credentials come from Account; viewer and gameId are added to them for every request of
        // this session.
        Map<String, Object> params = Account.getInstance().credentials();
        params.put("viewer", viewer);
        params.put("gameId", gameId);
        return params;
    }

    // Sends a player's action with the time it took; the answer is the new state.
    private void act(String path, int time, Object... extra) {
        Map<String, Object> params = params(info.id);
        params.put("time", time);
        // extra holds key, value pairs, so its length must be even.
        for (int i = 0; i < extra.length; i += 2)
            params.put((String)extra[i], extra[i + 1]);
        // Cleared again by the answer or by any error in call, which lets canPlay allow the next
        // action.
        sending = true;
        // No poll is passed, so a connection error here reports onDisconnected instead of
        // retrying.
        call(generation, path, params, new Result() {
            @Override
            public void on(JsonObject r) {
                sending = false;
                update(r, false);
            }
        }, null);
    }

    private void later(Runnable poll) {
        timer.schedule(poll, 1000, TimeUnit.MILLISECONDS);
    }

    private interface Result {
        void on(JsonObject r);
    }

    // One request; a poll that fails is retried (and its recovery asks for a rejoin), a failed action disconnects.
    private void call(final int gen, String path, Map<String, Object> params, final Result result, final Runnable poll) {
        ServerClient.post(path, params, new ServerClient.Callback() {
            @Override
            public void onResult(JsonObject r) {
                // An answer to a request made before the latest generation change is ignored,
                // which ends that loop.
                if (gen != generation) return;
                // The first successful poll after connection errors is not applied and schedules
                // no next poll; listeners are asked to rejoin instead.
                if (poll != null && failures > 0) {
                    failures = 0;
                    for (GameListener l : listeners()) l.onReconnectRequest(GameSession.this);
                    return;
                }
                result.on(r);
            }

            @Override
            public void onError(final String error) {
                if (gen != generation) return;
                // Any error ends a pending action, so canPlay is not blocked by it.
                sending = false;
                // Only a connection error on a poll schedules a retry; each other error sends one
                // event and the loop ends.
                if (error.equals(ServerClient.CONNECTION_ERROR)) {
                    if (poll == null) {
                        for (GameListener l : listeners()) l.onDisconnected(GameSession.this);
                        return;
                    }
                    // The count of connection errors in a row is passed as errorCode, e.g. 3 after
                    // the third failed poll; polling goes on after each.
                    final int count = ++failures;
                    for (GameListener l : listeners()) l.onConnectionError(GameSession.this, count);
                    later(poll);
                } else if (error.equals("maintenance")) {
                    for (GameListener l : listeners()) l.onMaintenance(GameSession.this);
                } else if (error.equals("finished")) {
                    for (GameListener l : listeners()) l.onGameFinished(GameSession.this);
                } else if (error.matches(NOTICES)) {
                    for (GameListener l : listeners()) l.onNotice(GameSession.this, error);
                } else {
                    for (GameListener l : listeners()) l.onError(GameSession.this, error);
                }
            }
        });
    }

    // Takes the polled state and tells the listeners what changed; a game that ends here goes to onGameEnded.
    private void update(JsonObject r, boolean first) {
        // Taken before info is replaced, so onGameEnded fires only on the change from a loaded,
        // unfinished game to a finished one.
        boolean live = loaded && !info.finished;
        // The previous players are kept to compare their left values below.
        PlayerSlot[] old = info.players;
        int oldCount = moves.size();
        // info, moves and the counters are all replaced from this answer, not merged.
        info = gson.fromJson(r, GameInfo.class);
        Account account = Account.getInstance();
        mySlot = !account.isLoggedIn() ? -1 : info.players[0].id.equals(account.userId) ? 0
                : info.players[1].id.equals(account.userId) ? 1 : -1;
        tcb = r.get("tcb").getAsInt();
        tci = r.get("tci").getAsInt();
        resultCode = r.get("result").getAsInt();
        loaded = true;
        moves = new ArrayList<>();
        for (MoveInfo m : gson.fromJson(r.get("moves"), MoveInfo[].class)) {
            // currentSide() is asked while moves holds only the moves added before this one.
            m.side = currentSide();
            moves.add(m);
        }
        int count = r.get("watchers").getAsInt();
        // The first state only sets things up: watchers is reset to 0 and no listener is told, so
        // a count above 0 shows up as a change on the next poll.
        if (first) {
            watchers = 0;
            return;
        }
        if (count != watchers)
            for (GameListener l : listeners()) l.onWatcherCountChanged(this, count);
        watchers = count;
        if (live && info.finished) {
            for (GameListener l : listeners()) l.onGameEnded(this);
            // The score object, if sent, is turned into strings and passed on after onGameEnded.
            if (r.has("score")) {
                Map<String, String> score = new HashMap<>();
                for (Map.Entry<String, JsonElement> e : r.getAsJsonObject("score").entrySet())
                    score.put(e.getKey(), e.getValue().getAsString());
                for (GameListener l : listeners()) l.onScoreUpdate(this, score);
            }
        } else if (moves.size() != oldCount) {
            // Reached only when no game ended here: a changed number of moves gives
            // onStateUpdated, and only otherwise are the players' left values compared.
            for (GameListener l : listeners()) l.onStateUpdated(this);
        } else {
            for (int i = 0; i < 2; i++) {
                final String id = info.players[i].id;
                // A left value turning nonzero reports that player's id through onOpponentMissing;
                // turning back to 0 sends onStateUpdated.
                if (info.players[i].left != 0 && old[i].left == 0)
                    for (GameListener l : listeners()) l.onOpponentMissing(Collections.singletonMap("id", id));
                else if (info.players[i].left == 0 && old[i].left != 0)
                    for (GameListener l : listeners()) l.onStateUpdated(this);
            }
        }
    }

    private List<GameListener> listeners() {
        // A copy, so a listener may add or remove listeners while they are being told.
        return new ArrayList<>(listeners);
    }
}
