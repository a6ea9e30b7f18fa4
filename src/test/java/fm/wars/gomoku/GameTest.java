/*
 * Plays whole games under Robolectric against the stub GameServer kept by ServerTestBase. The
 * tests drive GameActivity, FriendMatchSetting and ReportActivity, while the helpers user, pair,
 * as and tap act for the other player and on the board. GameSession is a singleton shared with the
 * activity, so leave() leaves any game after each test. start() returns once the waiting layout
 * shows, and waitForBoard once the position layout has a sized board, so taps land on a drawn
 * board. The last tests call the server and GameSession directly for turn order, clocks, results
 * and ratings.
 */
package fm.wars.gomoku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import fm.wars.gomoku.stub.GameServer;

public class GameTest extends ServerTestBase {
    private final GameSession session = GameSession.getInstance();

    @After
    public void leave() {
        session.leaveGame(null, null, null);
    }

    private GameActivity start(Intent intent) throws Exception {
        GameActivity activity = Robolectric.buildActivity(GameActivity.class, intent).setup().get();
        await(() -> activity.currentLayout == R.layout.game_waiting);
        return activity;
    }

    private void waitForBoard(GameActivity activity) throws Exception {
        await(() -> activity.currentLayout == R.layout.game_position && ((BoardView)activity.findViewById(R.id.board)).hasSize());
    }

    private static String text(android.view.View root, int id) {
        return ((TextView)root.findViewById(id)).getText().toString();
    }

    private static Intent game(String gtype) {
        return new Intent(RuntimeEnvironment.getApplication(), GameActivity.class).putExtra("gtype", gtype);
    }

    @Test
    public void rankedGameThroughTheSwapToAFive() throws Exception {
        user("alice", true);
        Object[] bob = user("bob", false);
        GameActivity app = start(game("renju"));
        await(() -> app.getString(R.string.waiting_num, 1).equals(text(app.getWindow().getDecorView(), R.id.waiting_num)));
        String id = pair(bob, "gtype", "renju");
        waitForBoard(app);
        // The start dialog is the shown dialog holding sente_name, and get() throws if none is
        // found.
        Dialog start = ShadowDialog.getShownDialogs().stream().filter(d -> d.findViewById(R.id.sente_name) != null).findFirst().get();
        assertEquals("alice", text(start.getWindow().getDecorView(), R.id.sente_name));
        assertEquals("1500", text(start.getWindow().getDecorView(), R.id.gote_rating));
        // The three setup taps h8, h9 and i8 are sent together as one SWAP entry once the third is
        // placed.
        tap(app, 7, 7);
        tap(app, 7, 6);
        tap(app, 8, 7);
        await(() -> session.moveCount() == 1);
        assertEquals("SWAP:h8,h9,i8", server.games.get(id).moves.get(0));
        // The opponent keeps white and places a1 through setup notation, after which this side can
        // play.
        as(bob, "/api/game/move", "gameId", id, "move", "SETUP:W:a1", "time", 1000);
        await(() -> session.canPlay());
        Account.getInstance().doubleTap = true;
        // With double tap on, the first tap on j8 only marks it; 300 ms later the server still has
        // two moves, and the second tap sends the move.
        tap(app, 9, 7);
        Thread.sleep(300);
        assertEquals(2, server.games.get(id).moves.size());
        tap(app, 9, 7);
        await(() -> session.moveCount() == 3);
        Account.getInstance().doubleTap = false;
        String[] replies = {"W:b1", "W:c1"};
        // When i = 0 the loop waits for three moves, answers W:b1 and plays k8; when i = 1 it
        // waits for five, answers W:c1 and plays l8, completing h8 to l8 as the seventh entry.
        for (int i = 0; i < 2; i++) {
            int count = 3 + 2 * i;
            await(() -> session.moveCount() == count);
            as(bob, "/api/game/move", "gameId", id, "move", replies[i], "time", 1000);
            await(() -> session.canPlay());
            tap(app, 10 + i, 7);
        }
        await(() -> app.currentLayout == R.layout.game_result);
        assertEquals(10000, server.games.get(id).result);
        assertEquals("B:l8", server.games.get(id).moves.get(6));
        assertEquals(app.getString(R.string.you_win), text(app.getWindow().getDecorView(), R.id.result_str));
        // The winner gains and the loser loses 16 points from the 1500 both started with.
        assertEquals("1516(+16.0)", text(app.getWindow().getDecorView(), R.id.sente_rating));
        assertEquals("1484(-16.0)", text(app.getWindow().getDecorView(), R.id.gote_rating));
    }

    @Test
    public void friendMatchPairsByPhraseOnItsClock() throws Exception {
        user("alice", true);
        Object[] bob = user("bob", false);
        FriendMatchSetting setting = Robolectric.buildActivity(FriendMatchSetting.class).setup().get();
        EditText phrase = setting.findViewById(R.id.phrase_input);
        phrase.setText("a");
        setting.findViewById(R.id.play_button).performClick();
        // A one-letter phrase fails the requirements before any game starts.
        assertEquals(setting.getString(R.string.phrase_requirements),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        phrase.setText("ab12");
        ((SeekBar)setting.findViewById(R.id.mochi_bar)).setProgress(4);
        ((SeekBar)setting.findViewById(R.id.fischer_bar)).setProgress(3);
        setting.findViewById(R.id.tarannikov_button).performClick();
        GameActivity app = start(shadowOf(setting).getNextStartedActivity());
        // A different phrase pairs with nothing and creates no game.
        assertEquals(null, pair(bob, "gtype", "renju", "phrase", "zz99", "tcb", 60));
        assertTrue(server.games.isEmpty());
        String id = pair(bob, "gtype", "renju", "phrase", "ab12");
        GameServer.Game g = server.games.get(id);
        // The seek bar positions reach the server as tcb 300 and tci 3, which show as a 05:00
        // clock.
        assertEquals(300, g.tcb);
        assertEquals(3, g.tci);
        assertEquals("TANAKOV", g.rule);
        waitForBoard(app);
        assertEquals("05:00", text(app.getWindow().getDecorView(), R.id.clock0));
        // Under this rule the first stone must be the centre, so the corner is refused locally
        // with a toast.
        tap(app, 0, 0);
        assertEquals(app.getString(R.string.notify_first_move_not_tengen), ShadowToast.getTextOfLatestToast());
        tap(app, 7, 7);
        await(() -> session.moveCount() == 1);
        // The client's clock for the mover matches the server's after the time the server recorded
        // for that move.
        assertEquals(303000 - g.times.get(0), session.clocksAt(-1)[0].remaining);
        assertEquals(303000 - g.times.get(0), g.clocks[0]);
        app.onBackPressed();
        assertEquals(app.getString(R.string.really_leave_game),
                text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.R.id.message));
        int port = server.port();
        // Stopping the server makes the client show a progress dialog; restarting on the same port
        // lets it reconnect, and the client then reports the game as finished.
        server.stop();
        await(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing());
        server = GameServer.start(port);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && app.getString(R.string.game_is_finished)
                .equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
    }

    @Test
    public void loserReportsTheOpponentOnceWithinTheQuota() throws Exception {
        Object[] alice = user("alice", true);
        Object[] bob = user("bob", false);
        GameActivity app = start(game("renju"));
        pair(bob, "gtype", "renju");
        waitForBoard(app);
        app.onClickResign(null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> app.currentLayout == R.layout.game_result);
        assertEquals(app.getString(R.string.you_lose_resign), text(app.getWindow().getDecorView(), R.id.result_str));
        app.findViewById(R.id.report_button).performClick();
        Intent report = shadowOf(app).getNextStartedActivity();
        String[] messages = {"report_received_ok", "report_error"};
        // The first report is accepted and the second refused, leaving a quota of 0.
        for (String message : messages) {
            ReportActivity activity = Robolectric.buildActivity(ReportActivity.class, report).setup().get();
            await(() -> !activity.progressDialog.isShowing());
            activity.onClickSubmit(null);
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Each expected message is looked up by its resource name from the array.
            await(() -> activity.getString(activity.getResources().getIdentifier(message, "string", activity.getPackageName()))
                    .equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        }
        assertEquals(0, as(alice, "/api/report/quota").get("quota").getAsInt());
    }

    @Test
    public void clockRunsOutForTheSideToMove() throws Exception {
        user("alice", true);
        Object[] bob = user("bob", false);
        // customTcb 1 gives a clock short enough to run out while the test waits.
        GameActivity app = start(game("renju").putExtra("phrase", "tt").putExtra("customTcb", 1));
        String id = pair(bob, "gtype", "renju", "phrase", "tt");
        await(() -> app.currentLayout == R.layout.game_result);
        assertEquals(22000, server.games.get(id).result);
        assertEquals(app.getString(R.string.you_lose_timeup), text(app.getWindow().getDecorView(), R.id.result_str));
    }

    @Test
    public void serverKeepsTurnsResultsAndRatings() throws Exception {
        Object[] alice = user("alice", false), bob = user("bob", false);
        pair(alice, "gtype", "renju");
        String id = pair(bob, "gtype", "renju");
        // Each row holds the mover, the move and the expected error: playing out of turn gives
        // turn, h8 again gives illegal, and null means accepted.
        Object[][] moves = {{bob, "B:h8", "turn"}, {alice, "SWAP:h8,h9,i7", null}, {bob, "CHOOSE:B", null},
                {bob, "B:j6", "turn"}, {alice, "W:j6", null}, {bob, "B:h8", "illegal"}, {bob, "B:a1", null}};
        for (Object[] m : moves) {
            JsonObject r = as((Object[])m[0], "/api/game/move", "gameId", id, "move", m[1], "time", 2000);
            assertEquals(m[2], r.has("error") ? r.get("error").getAsString() : null);
        }
        assertEquals("illegal", as(alice, "/api/game/move", "gameId", id, "move", "W:o15", "rule", "WIN:MATE").get("error").getAsString());
        // A timeout claim for side 0 at 5000 ms is refused because that clock still has time.
        assertEquals("time", as(alice, "/api/game/timeout", "gameId", id, "side", 0, "time", 5000).get("error").getAsString());

        GameSession s = new GameSession();
        s.joinGame(null, id, null);
        await(s::isLoaded);
        // Joined without a seat, the session has slot -1 and cannot play.
        assertEquals(-1, s.mySlot);
        assertEquals(0, s.currentSide());
        ClockState[] clocks = s.clocksAt(-1);
        // Each side made two accepted moves of 2000 ms, so 600000 less 4000 leaves 596000; after
        // move 1 only one move had been charged, giving 598000.
        assertEquals(596000, clocks[0].remaining);
        assertEquals(596000, clocks[1].remaining);
        assertEquals(598000, s.clocksAt(1)[0].remaining);
        assertTrue(clocks[0].advance(600000).isExpired());
        assertFalse(s.canPlay());

        JsonObject end = as(alice, "/api/game/resign", "gameId", id, "time", 3000);
        assertEquals(21000, end.get("result").getAsInt());
        assertEquals("1484.0", end.getAsJsonArray("players").get(0).getAsJsonObject().get("newR").getAsString());
        assertEquals("1484/0/1/0/-16.0", end.getAsJsonObject("score").get("score").getAsString());
        // Once the game has a result, moves are refused as finished, and a report naming a player
        // not in the game is refused with game.
        assertEquals("finished", as(bob, "/api/game/move", "gameId", id, "move", "B:a2").get("error").getAsString());
        assertEquals("game", as(alice, "/api/report/send", "gameId", id, "opponentId", "u9").get("error").getAsString());
        s.leaveGame(null, null, null);
    }

    @Test
    public void staleSessionIsSentToLogin() throws Exception {
        // A token the server does not know sends the game screen to login with an invalid-user
        // toast.
        Account.getInstance().setUser("u1", "ghost", "stale", false);
        GameActivity app = start(game("renju"));
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(app.getString(R.string.invalid_user), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void whoseTurnThroughTheSwapOpening() {
        String[][] games = {{}, {"SWAP:h8,h9,i7"}, {"SWAP:h8,h9,i7", "CHOOSE:B"}, {"SWAP:h8,h9,i7", "CHOOSE:B", "W:j6"},
                {"SWAP:h8,h9,i7", "SETUP:W:j6"}, {"SWAP:h8,h9,i7", "SETUP:W:j6", "B:a1"}};
        // Side to move after each record: a proposal hands the turn to 1, CHOOSE:B and SETUP:W:j6
        // return it to 0, and the next stone passes it back to 1.
        int[] sides = {0, 1, 0, 1, 0, 1};
        for (int i = 0; i < games.length; i++) {
            String[] notations = games[i];
            GameSession s = new GameSession() {
                @Override public int moveCount() { return notations.length; }
                @Override public MoveInfo moveAt(int n) {
                    MoveInfo m = new MoveInfo();
                    m.notation = notations[n - 1];
                    return m;
                }
            };
            assertEquals(sides[i], s.currentSide());
        }
    }
}
