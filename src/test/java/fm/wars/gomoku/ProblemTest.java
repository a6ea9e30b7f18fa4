/*
 * Tests the practice problems in two ways: by playing one through the practice list and problem
 * screen with simulated taps, and by a search that proves every shipped problem is won in exactly
 * the number of moves its set name gives. solve tries each move that makes a four, and reply
 * answers it with the engine's defence and recurses. Both leave the MoveHistory as they found it
 * by undoing every move they add.
 */
package fm.wars.gomoku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ProblemTest {
    private static String status(ActivityController<PracticeActivity> list, int row) {
        ListView lv = list.get().getListView();
        return ((TextView)lv.getAdapter().getView(row, null, lv).findViewById(R.id.solvingStatusLabel)).getText().toString();
    }

    /**
     * Touches land at the grid origin plus whole cells, so on an intersection. After down and up,
     * the main looper is idled for a second so that delayed work, such as the computer's reply and
     * the dialogs, runs before the test checks.
     */
    private static void tap(ProblemActivity a, int x, int y) {
        BoardView v = a.boardView;
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            a.onBoardTouch(MotionEvent.obtain(0, 0, action, v.gridLeft + v.cellWidth * x, v.gridTop + v.cellHeight * y, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private static void assertShown(Activity a, int message) {
        assertEquals(a.getString(message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    // bg5, problem 1: black f8, i11, g13 wins against white's forced blocks; e7 is a four that loses.
    @Test public void solveByTapsAndLose() {
        ActivityController<PracticeActivity> list = Robolectric.buildActivity(PracticeActivity.class).setup();
        ListView lv = list.get().getListView();
        assertEquals(14, lv.getAdapter().getCount());
        // Row 1 starts with 0 of its 3 problems solved.
        assertEquals("0/3 (0.0%)", status(list, 1));
        lv.getAdapter().getView(1, null, lv).findViewById(R.id.open_button).performClick();
        ProblemActivity a = Robolectric.buildActivity(ProblemActivity.class, shadowOf(list.get()).getNextStartedActivity()).setup().get();

        tap(a, 0, 14);
        assertEquals(a.getString(R.string.not_4), ShadowToast.getTextOfLatestToast());
        tap(a, 4, 8);
        assertShown(a, R.string.you_lose);
        assertTrue(a.game.finished);
        // Undo reopens the lost game, so the correct line can be played from the same position.
        a.onClickUndo(null);
        tap(a, 5, 7);
        tap(a, 8, 4);
        tap(a, 6, 2);
        assertShown(a, R.string.you_win);
        assertEquals(View.VISIBLE, a.findViewById(R.id.solvedMark).getVisibility());
        assertNotNull(((ImageView) a.findViewById(R.id.solvedMark)).getDrawable());

        a.onClickNextProblem(a.findViewById(R.id.nextButton));
        assertEquals("No. 2/3", a.numberLabel.getText().toString());
        // Moving on hides the mark, so the solved mark belongs to each problem.
        assertEquals(View.INVISIBLE, a.findViewById(R.id.solvedMark).getVisibility());
        tap(a, 7, 5);
        assertEquals(a.getString(R.string.notify_44), ShadowToast.getTextOfLatestToast());
        a.onClickNextProblem(a.findViewById(R.id.prevButton));
        // Going back to problem 1 shows its mark again, so the solved state is kept per problem.
        assertEquals(View.VISIBLE, a.findViewById(R.id.solvedMark).getVisibility());

        list.restart();
        // Restarting the list rereads progress: 1 solved of 3 gives 33.3%.
        assertEquals("1/3 (33.3%)", status(list, 1));
    }

    // The attacker wins within k of its own moves, the computer answering as in ProblemActivity;
    // forbidden: a win may rest on black's only defence being forbidden.
    private static boolean solve(MoveHistory h, int k, boolean forbidden) {
        Board b = new Board();
        b.loadMoves(h);
        // Points are indexed x + 32*y over 15 rows, and columns 15 to 31 are skipped; when k is 0
        // the loop never runs, so having no moves left means no win.
        for (int p = 0; p < 15 * 32 && k > 0; p++) {
            int x = p % 32, y = p / 32;
            // Only moves that make a four are tried, so every line forces an answer.
            if (x >= 15 || b.stoneAt(x, y) != 0 || !b.makesFour(x, y)) continue;
            Board.MoveResult r = b.tryMove(x, y);
            if (r == Board.MoveResult.MOVE_5) return true;
            // A five ends the search at once, and any other refused move is skipped.
            if (r != Board.MoveResult.MOVE_OK) continue;
            // The move is added for reply and removed afterwards, so h is unchanged whichever way
            // the search ends.
            h.addMove(x, y);
            boolean won = reply(h, k, forbidden);
            h.undoMove();
            if (won) return true;
        }
        return false;
    }

    private static boolean reply(MoveHistory h, int k, boolean forbidden) {
        Board b = new Board();
        b.loadMoves(h);
        // If the defending side already has a five of its own to make, the line fails.
        if (b.findWinningMove() >= 0) return false;
        int d = b.findDefendingMove();
        // No defence was found and forbidden is off, so the win counts only if the four has a
        // second five point that one stone cannot block.
        if (d < 0 && !forbidden) {
            h.addMove(15, 0); // a pass, off the board: the attacker's five point
            b.loadMoves(h);
            d = b.findWinningMove();
            h.undoMove();
            h.addMove(d % 32, d / 32); // black there anyway: a second five point means a double four
            b.loadMoves(h);
            h.undoMove();
            return b.findWinningMove() >= 0;
        }
        // With forbidden allowed, a missing defence counts as a win.
        if (d < 0) return true;
        h.addMove(d % 32, d / 32);
        b.loadMoves(h);
        // The defence is played and the search goes one own move deeper; a position where play
        // cannot continue counts as no win.
        boolean won = b.canContinue() && solve(h, k - 1, forbidden);
        h.undoMove();
        return won;
    }

    // A set "bgN", "wgN", "wN" or "aN" holds problems won in N moves counted from the attacker's first
    // to its winning one, so in (N+1)/2 attacker moves and no fewer; "wN" needs black's forbidden defence.
    @Test public void everyShippedProblemIsSolvableAsItsSetSays() {
        for (String setId : new String[] {"bg3", "bg5", "bg7", "bg9", "wg3", "wg5", "wg7", "wg9", "w1", "w3", "w5", "w7", "w9", "a11"}) {
            // For example, bg5 gives k = 3, a11 gives 6 and w1 gives 1.
            int k = (Integer.parseInt(setId.replaceAll("\\D", "")) + 1) / 2;
            // Only w sets may count a forbidden defence; bg, wg and a sets must win without one.
            boolean forbidden = setId.matches("w\\d+");
            int i = 0;
            for (String pdata : ProblemManager.readSet(RuntimeEnvironment.getApplication(), setId)) {
                MoveHistory h = new MoveHistory();
                h.load(pdata, 0, i++);
                String p = setId + " #" + i;
                // Parity gives the side to move: b sets hold an even number of moves so black
                // moves next, the others hold an odd number, and a sets are not checked.
                if (!setId.startsWith("a")) assertEquals(p, setId.startsWith("b") ? 0 : 1, h.moveCount() & 1);
                assertTrue(p, solve(h, k, forbidden));
                // No problem may be solvable in k - 1 even with forbidden allowed, so k is the
                // shortest win.
                assertFalse(p, solve(h, k - 1, true));
                if (forbidden) assertFalse(p, solve(h, k, false));
            }
            // Each set holds exactly three problems.
            assertEquals(setId, 3, i);
        }
    }
}
