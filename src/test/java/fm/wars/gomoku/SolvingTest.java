/*
 * Tests the problem-solving screens end to end against GameServer: a timed attempt with its result
 * screen, the history list with its replay, and the server's rating and error replies. Helpers
 * pick moves the way SolvingActivity judges them, with cells coded as x + 32 * y, and tap feeds
 * touches straight to onBoardTouch. Attempts are also started and finished directly with post, and
 * awaitTimed moves Robolectric's clock on so that timers and network replies both get through.
 */
package fm.wars.gomoku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.SoundPool;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import fm.wars.gomoku.stub.GameServer;

// Instrumented, so that the app's System.currentTimeMillis() follows Robolectric's clock.
@Config(instrumentedPackages = "fm.wars.gomoku")
public class SolvingTest extends ServerTestBase {
    /**
     * The server's own record for the signed-up user, so a test can set or read fields such as
     * solvingWins directly.
     */
    private GameServer.User user;

    @Before
    public void signUp() throws Exception {
        JsonObject r = ServerClient.postSync("/api/account/signup", Map.of("name", "solver"));
        user = server.users.get(r.get("userId").getAsString());
        Account.getInstance().setUser(user.id, user.name, user.token, false);
        // SolverSession is a singleton, so its state is cleared to keep an earlier test's attempt
        // from leaking in.
        SolverSession.getInstance().state = null;
    }

    private static Intent menuClick(int button) {
        // Builds the study menu, clicks the button-th child of its root layout and returns the
        // intent it started; index 1 opens solving and 2 the history here.
        StudyMenuActivity menu = Robolectric.buildActivity(StudyMenuActivity.class).setup().get();
        ((ViewGroup) ((ViewGroup) menu.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(button).performClick();
        return shadowOf(menu).getNextStartedActivity();
    }

    // A four (or five) for the side to move that wins within depth moves as SolvingActivity judges it, else -1.
    private static int win(MoveHistory h, int depth) {
        // The search tries every empty cell that makes a four, plays it into h, and asks a fresh
        // board for the computer's answer.
        Board b = new Board();
        b.loadMoves(h);
        // m codes a cell as x + 32 * y, so m = 37 is (5, 1); x values 15 to 31 are skipped, and 15
        // * 32 covers rows 0 to 14.
        for (int m = 0; m < 15 * 32; m++) {
            if (m % 32 > 14 || b.stoneAt(m % 32, m / 32) != 0 || !b.makesFour(m % 32, m / 32)) continue;
            Board.MoveResult r = b.tryMove(m % 32, m / 32);
            // A five wins outright, with no reply to weigh.
            if (r == Board.MoveResult.MOVE_5) return m;
            if (r != Board.MoveResult.MOVE_OK) continue;
            h.addMove(m % 32, m / 32);
            Board c = new Board();
            c.loadMoves(h);
            // If the defender has a winning move of its own, reply is -2, which is neither a loss
            // for it nor searched further; -1 from findDefendingMove means the four cannot be
            // stopped.
            int reply = c.findWinningMove() >= 0 ? -2 : c.findDefendingMove();
            boolean won = reply == -1;
            // With depth left, the search goes on from the computer's reply; at depth 1 a four
            // that can be defended counts as a failure.
            if (reply >= 0 && depth > 1) {
                h.addMove(reply % 32, reply / 32);
                won = win(h, depth - 1) >= 0;
                // Both undos restore h to the moves it came in with, so the loop can try the next
                // cell on the same history.
                h.undoMove();
            }
            h.undoMove();
            if (won) return m;
        }
        return -1;
    }

    // The first empty cell where a stone makes no four.
    private static int cell(Board b) {
        int m = 0;
        while (m % 32 > 14 || b.stoneAt(m % 32, m / 32) != 0 || b.makesFour(m % 32, m / 32)) m++;
        return m;
    }

    // The first empty cell where a stone makes a four that the computer can answer, so the attempt goes on.
    private static int answeredFour(SolvingActivity a) {
        for (int m = 0; m < 15 * 32; m++) {
            if (m % 32 > 14 || a.gameBoard.stoneAt(m % 32, m / 32) != 0 || !a.gameBoard.makesFour(m % 32, m / 32)) continue;
            // A copy, so that trying candidates never changes the activity's own solutionHistory.
            MoveHistory h = copy(a.solutionHistory);
            h.addMove(m % 32, m / 32);
            Board c = new Board();
            c.loadMoves(h);
            // The computer answers either by winning or by blocking; either way the attempt is not
            // over.
            if (c.findWinningMove() >= 0 || c.findDefendingMove() >= 0) return m;
        }
        return -1;
    }

    private static void tap(SolvingActivity a, int m) {
        // Same cell-centre arithmetic as ServerTestBase.tap, on a 15 by 15 grid.
        float x = (m % 32 + .5f) * a.boardView.getWidth() / 15, y = (m / 32 + .5f) * a.boardView.getHeight() / 15;
        a.onBoardTouch(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        a.onBoardTouch(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        // 300 ms of looper time lets the activity process the move and the computer's reply.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    private static MoveHistory copy(MoveHistory h) {
        MoveHistory c = new MoveHistory();
        // The list is new, but the move objects in it are shared with h.
        c.moves.addAll(h.moves);
        return c;
    }

    private static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static JsonObject post(String path, Object... params) throws IOException {
        // Parameters go through SolverSession.params, as the app's own requests do.
        return ServerClient.postSync("/api/solving/" + path, SolverSession.params(params));
    }

    private static JsonObject attempt(String problemId, String reason) throws IOException {
        // Starts an attempt and finishes it at once with the given reason, returning the finish
        // reply.
        String id = post("start", "problemId", problemId).get("id").getAsString();
        return post("finish", "id", id, "reason", reason);
    }

    // Waits while the clock runs on, 100 ms a step.
    private static void awaitTimed(BooleanSupplier condition) {
        await(() -> {
            // Each check first moves the clock 100 ms, on top of await's own 20 ms idle and real
            // sleep.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    private static SolverSession.SolverState awaitLive(SolvingActivity a, String oldId) {
        // Waits for a live attempt whose id differs from oldId; passing "" accepts the first one.
        awaitTimed(() -> a.solverSession.state != null && a.solverSession.state.live && !oldId.equals(a.solverSession.state.id));
        return a.solverSession.state;
    }

    @Test
    public void solveTimeOutAndResign() {
        // Starting from 9 wins, one solve brings the count to 10, checked below along with the
        // achievement dialog.
        user.solvingWins = 9;
        ProblemManager2.getInstance().problemId = "bg5-3";
        ActivityController<SolvingActivity> c = Robolectric.buildActivity(SolvingActivity.class, menuClick(1)).setup();
        SolvingActivity a = c.get();
        SolverSession.SolverState s = awaitLive(a, "");

        // A stone that makes no four is refused with a toast and is not counted as a move.
        tap(a, cell(a.gameBoard));
        assertEquals(a.getString(R.string.not_4), ShadowToast.getTextOfLatestToast());
        assertEquals(0, a.moveCount);

        // At most five attacking moves, each searched five plies deep, stopping as soon as the
        // attempt is no longer live.
        for (int i = 0; i < 5 && a.solverSession.state.live; i++) {
            int m = win(copy(a.solutionHistory), 5);
            assertTrue(m >= 0);
            tap(a, m);
        }
        awaitTimed(() -> a.layoutId == R.layout.solving_result);
        assertTrue(text(a, R.id.update_label).contains("+"));
        assertTrue(text(a, R.id.solved_label).startsWith("Solved"));
        assertEquals(10, a.solverSession.state.newUWin);
        assertTrue(ShadowDialog.getLatestDialog() instanceof AchievementDialog);

        ((ViewGroup) a.findViewById(R.id.controls)).getChildAt(0).performClick();
        // The first control button starts another attempt; awaitLive waits for one with a new id.
        s = awaitLive(a, s.id);
        // Moving the clock one second past the attempt's limit brings up the time-up alert.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(s.limit + 1));
        assertEquals(a.getString(R.string.solving_timeup),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        awaitTimed(() -> a.layoutId == R.layout.solving_result);
        assertTrue(text(a, R.id.solved_label).startsWith("Not solved"));
        // The private soundPool field is read so the shadow can tell which sounds were played.
        SoundPool pool = ReflectionHelpers.getField(SoundManager.getInstance(), "soundPool");
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.alert));
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.stone));

        ((ViewGroup) a.findViewById(R.id.controls)).getChildAt(0).performClick();
        awaitLive(a, s.id);
        // A four the computer can answer keeps the attempt going, so that the undo button is what
        // ends it.
        tap(a, answeredFour(a));
        a.undoButton.performClick();
        // Confirming the dialog the undo brings up ends the attempt as not solved, and the
        // server's win count stays at 10.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitTimed(() -> a.layoutId == R.layout.solving_result);
        assertTrue(text(a, R.id.solved_label).startsWith("Not solved"));
        assertEquals(10, user.solvingWins);
        // Runs the activity through the rest of its lifecycle so nothing is left running into the
        // next test.
        c.pause().stop().destroy();
    }

    @Test
    public void historyListsAndReplays() throws Exception {
        attempt("bg3-0", "solved");
        JsonObject resign = attempt("bg3-1", "resign");
        // The expected label uses the integer part of the problem's new rating from the resign
        // reply.
        String resigned = resign.get("id").getAsString(), difficulty = "Difficulty " + (int) resign.get("newPR").getAsFloat();
        SolvingHistoryActivity h = Robolectric.buildActivity(SolvingHistoryActivity.class, menuClick(2)).setup().get();
        awaitTimed(() -> h.getListAdapter().getCount() == 2);
        View row = h.getListAdapter().getView(0, null, h.getListView());
        // The list shows the newest attempt first, so row 0 is the resigned one.
        assertEquals("✕", text(row, R.id.result_label));
        assertEquals(difficulty, text(row, R.id.difficulty_label));
        assertEquals("0.0% (0/1)", text(row, R.id.correct_ratio_label));
        assertEquals("✓", text(h.getListAdapter().getView(1, null, h.getListView()), R.id.result_label));

        row.findViewById(R.id.view_button).performClick();
        ActivityController<SolvingActivity> c =
                Robolectric.buildActivity(SolvingActivity.class, shadowOf(h).getNextStartedActivity()).setup();
        SolvingActivity a = c.get();
        // The replay is ready once the session holds the resigned attempt's id.
        awaitTimed(() -> a.solverSession.state != null && resigned.equals(a.solverSession.state.id));
        assertFalse(a.solverSession.state.live);
        assertEquals(difficulty, text(a, R.id.difficulty_label));
        // The replayed board holds one move per space-separated entry of pdata.
        assertEquals(a.solverSession.state.pdata.split(" ").length, a.gameBoard.getMoveCount());
        c.pause().stop().destroy();
    }

    @Test
    public void ratingsAndResults() throws Exception {
        // Elo, K 32: a new user (1500) solving a 3-move problem (1520) gains 32 * (1 - 1 / (1 + 10^(20/400))).
        JsonObject won = attempt("bg3-0", "solved");
        // 10^(20/400) is about 1.122, so the gain is 32 * (1 - 1 / 2.122) = 16.92: the user goes
        // from 1500 to 1516.92 and the problem from 1520 to 1503.08.
        assertEquals(1516.92, won.get("newUR").getAsFloat(), 0.01);
        assertEquals(1503.08, won.get("newPR").getAsFloat(), 0.01);
        assertEquals(1, won.get("ploss").getAsInt());
        assertEquals(1, won.get("newUWin").getAsInt());
        JsonObject lost = attempt("bg3-0", "dead");
        // A loss moves both ratings the other way, while the win count stays at 1.
        assertTrue(lost.get("newUR").getAsFloat() < 1516.92 && lost.get("newPR").getAsFloat() > 1503.08);
        assertEquals(1, lost.get("pwin").getAsInt());
        assertEquals(1, lost.get("newUWin").getAsInt());

        // Solved too late counts as timed out; a finished attempt takes no second result.
        String id = post("start", "problemId", "bg3-0").get("id").getAsString();
        // The clock moves on 66 s between start and finish, so this solve comes too late and
        // newUWin does not rise.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60 + 6));
        assertEquals(1, post("finish", "id", id, "reason", "solved").get("newUWin").getAsInt());
        assertEquals("finished", post("finish", "id", id, "reason", "solved").get("error").getAsString());
        // A start with no problemId still gives an attempt id, used here to test the error
        // replies.
        id = post("start").get("id").getAsString();
        assertEquals("reason", post("finish", "id", id, "reason", "draw").get("error").getAsString());
        assertEquals("not found", post("game", "id", id).get("error").getAsString());
        // A token that does not match the user makes the server refuse the finish with the error
        // "user".
        Account.getInstance().token = "other";
        assertEquals("user", post("finish", "id", id, "reason", "resign").get("error").getAsString());

        // "continue" walks the pool, which is refilled once its last problem is taken.
        Account.getInstance().token = user.token;
        // The pool is filled by the ProblemManager2 reset callback and holds two problems; the
        // wait lasts until both ids have arrived.
        ProblemPool pool = new ProblemPool(() -> ProblemManager2.getInstance().reset(), 2);
        awaitTimed(() -> pool.ids.size() == 2);
        List<String> ids = new ArrayList<>(pool.ids);
        ProblemManager2 manager = ProblemManager2.getInstance();
        manager.setPool(pool);
        manager.nextProblem();
        // Two calls take both pooled problems, leaving problemId at the second one and setting off
        // the refill.
        manager.nextProblem();
        assertEquals(ids.get(1), manager.problemId);
        awaitTimed(() -> manager.remaining() == 2);

        // Without a valid login, solving sends the user to log in.
        Account.getInstance().token = "other";
        ActivityController<SolvingActivity> c = Robolectric.buildActivity(SolvingActivity.class).setup();
        awaitTimed(() -> shadowOf(c.get()).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(c.get()).getNextStartedActivity().getComponent().getClassName());
        c.pause().stop().destroy();
    }
}
