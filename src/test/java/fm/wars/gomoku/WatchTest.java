/*
 * Tests watching a renju game as a spectator: two players sign up and play over HTTP while the app
 * opens the game by id. The first test follows the live game to a resignation, then checks the
 * result screen, the mailed record, replay stepping, board flipping, move numbers and the sound
 * toggle; the second steps back during live play and edits the record, cutting off a branch.
 * GameSession is a singleton, so leave resets it after each test.
 */
package fm.wars.gomoku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.HashMap;
import java.util.Map;

public class WatchTest extends ServerTestBase {
    /**
     * Alternate entries go to alice and bob through i & 1. The swap places three stones (moves 1
     * to 3) and CHOOSE adds none, so g9, j9 and g7 become moves 4 to 6 and the next live move is
     * 7.
     */
    private static final String[] MOVES = {"SWAP:h8,h9,i7", "CHOOSE:B", "W:g9", "B:j9", "W:g7"};
    private Object[][] players;
    private String id;

    @After
    public void leave() {
        GameSession.getInstance().leaveGame(null, null, null);
    }

    // Two players start a game over HTTP and play MOVES; the app opens it by id as a spectator.
    private GameActivity watch() throws Exception {
        players = new Object[][] {user("alice", false), user("bob", false)};
        // The first request has no one to pair with; the second pairs both players and gives the
        // game id.
        pair(players[0], "gtype", "renju");
        id = pair(players[1], "gtype", "renju");
        for (int i = 0; i < MOVES.length; i++) play(i & 1, MOVES[i]);
        GameActivity app = open();
        // Waiting for a board with a size makes sure later taps land on real cells.
        await(() -> app.currentLayout == R.layout.game_watch && ((BoardView)app.findViewById(R.id.board)).hasSize());
        return app;
    }

    private GameActivity open() {
        return Robolectric.buildActivity(GameActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), GameActivity.class).putExtra("id", id)).setup().get();
    }

    private void play(int slot, String move) throws Exception {
        // Every move reports 2000 ms, which the mailed record shows as "(2s)".
        as(players[slot], "/api/game/move", "gameId", id, "move", move, "time", 2000);
    }

    private static String text(GameActivity app, int id) {
        return ((TextView)app.findViewById(id)).getText().toString();
    }

    private static void click(GameActivity app, int... ids) {
        for (int id : ids) app.findViewById(id).performClick();
    }

    private static String menu(GameActivity app) {
        // Opens the popup menu and joins its item titles with ';', so a whole menu can be compared
        // as one string.
        app.onClickMenuButton(app.getWindow().getDecorView());
        Menu m = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < m.size(); i++) sb.append(m.getItem(i).getTitle()).append(';');
        return sb.toString();
    }

    private static void pick(GameActivity app, int item) {
        app.onClickMenuButton(app.getWindow().getDecorView());
        // Calls the activity's handler directly with the found item rather than clicking the
        // popup.
        app.onMenuItemClick(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(item));
    }

    // The move numbers on the board, each with where it is drawn.
    private static Map<String, String> labels(GameActivity app) {
        ViewGroup board = app.findViewById(R.id.board);
        Map<String, String> labels = new HashMap<>();
        // Only non-empty TextViews among the board's children count, keyed by their text with
        // their margins as the drawn position.
        for (int i = 0; i < board.getChildCount(); i++) {
            View v = board.getChildAt(i);
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)v.getLayoutParams();
            if (v instanceof TextView && ((TextView)v).length() > 0) labels.put(((TextView)v).getText().toString(), lp.leftMargin + "," + lp.topMargin);
        }
        return labels;
    }

    @Test
    public void spectatorWatchesLiveThenReplaysFlipsNumbersAndMails() throws Exception {
        GameActivity app = watch();
        // The watcher count of 1 is the app itself.
        await(() -> app.getString(R.string.watchers, 1).equals(text(app, R.id.status)));
        assertEquals("Tweet;Edit record;Sound off;Flip board;Show move numbers;Go to top;", menu(app));
        play(1, "B:i8");
        await(() -> "Move 7: \u25CFi8".equals(text(app, R.id.move_notation)));
        // alice resigning leaves bob as the winner.
        as(players[0], "/api/game/resign", "gameId", id, "time", 1000);
        await(() -> app.currentLayout == R.layout.game_result);
        assertEquals("bob wins by resignation", text(app, R.id.result_str));
        assertEquals("Tweet;Send record;Go to top;", menu(app));
        pick(app, R.id.action_send_kif);
        Intent mail = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("alice vs bob (Renju)", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("alice - bob\n1. SWAP:h8,h9,i7 (2s)\n2. CHOOSE:B (2s)\n3. W:g9 (2s)\n4. B:j9 (2s)\n5. W:g7 (2s)\n"
                + "6. B:i8 (2s)\n", mail.getStringExtra(Intent.EXTRA_TEXT));
        pick(app, R.id.action_tweet);
        assertEquals(TwitterClientActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        app.onClickCloseResult(null);
        await(() -> ((BoardView)app.findViewById(R.id.board)).hasSize());
        assertEquals("bob wins by resignation", text(app, R.id.status));
        // Once the result is closed, the replay menu adds record, sound, flip and numbering items
        // and a way back to the result.
        assertEquals("Tweet;Send record;Edit record;Sound off;Flip board;Show move numbers;Show result;Go to top;", menu(app));
        click(app, R.id.kif_first);
        assertEquals("Move 0: --", text(app, R.id.move_notation));
        // At move 0 there is nothing before, so the previous button is disabled.
        assertFalse(app.findViewById(R.id.kif_prev).isEnabled());
        tap(app, 13, 7);
        tap(app, 7, 7);
        click(app, R.id.kif_next);
        assertEquals("Move 3: \u21C4\u25CF", text(app, R.id.move_notation));
        tap(app, 1, 7);
        assertEquals("Move 3: \u25CFh8 \u25CBh9 \u25CFi7", text(app, R.id.move_notation));
        click(app, R.id.kif_last);
        pick(app, R.id.action_numerics_on);
        Map<String, String> before = labels(app);
        // Seven labels, one per stone: the three swap stones plus g9, j9, g7 and i8.
        assertEquals(7, before.size());
        pick(app, R.id.action_flip_board);
        // After the flip, bob is shown in the first player slot.
        assertEquals("bob [1500]", text(app, R.id.player0_name));
        // Flipping swaps where moves 3 and 4 are drawn.
        assertEquals(before.get("4"), labels(app).get("3"));
        assertEquals(before.get("3"), labels(app).get("4"));
        pick(app, R.id.action_turn_off_sfx);
        // Turning sound off asks for confirmation first.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> menu(app).contains("Sound on;Flip board;Hide move numbers;"));
        pick(app, R.id.action_show_result);
        assertEquals(R.layout.game_result, app.currentLayout);
        pick(app, R.id.action_go_to_top);
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // A second open of the finished game goes straight to the result layout.
        GameActivity again = open();
        await(() -> again.currentLayout == R.layout.game_result);
        assertEquals("bob wins by resignation", text(again, R.id.result_str));
    }

    @Test
    public void prevFromTheLivePositionAndCuttingABranch() throws Exception {
        GameActivity app = watch();
        // Stepping back from the live move 6 shows move 5.
        click(app, R.id.kif_prev);
        assertEquals("Move 5: \u25CFj9", text(app, R.id.move_notation));
        play(1, "B:i8");
        await(() -> GameSession.getInstance().moveCount() == 6);
        // A new live move does not pull the viewer off a position they stepped back to.
        assertEquals("Move 5: \u25CFj9", text(app, R.id.move_notation));
        click(app, R.id.kif_last);
        play(0, "W:f10");
        // After last, the view follows live play again: f10 becomes move 8.
        await(() -> "Move 8: \u25CBf10".equals(text(app, R.id.move_notation)));

        pick(app, R.id.action_edit_kif);
        tap(app, 10, 10);
        tap(app, 11, 11);
        tap(app, 12, 12);
        // Edit taps add moves 9 to 11. Rows are shown as 15 - r, so tap (12, 12) is m3.
        assertEquals("Move 11: \u25CFm3", text(app, R.id.move_notation));
        click(app, R.id.kif_prev, R.id.kif_prev);
        tap(app, 3, 12);
        // Two steps back, then a different stone becomes move 10 and drops the old 10 and 11, so
        // next is disabled.
        assertEquals("Move 10: \u25CBd3", text(app, R.id.move_notation));
        assertFalse(app.findViewById(R.id.kif_next).isEnabled());
        click(app, R.id.kif_first, R.id.kif_next, R.id.kif_next, R.id.kif_next);
        tap(app, 10, 10);
        click(app, R.id.kif_last);
        // The stone tapped after stepping forward cuts the record there too, so last ends on k5
        // and is then disabled.
        assertEquals("Move 5: \u25CFk5", text(app, R.id.move_notation));
        assertFalse(app.findViewById(R.id.kif_last).isEnabled());
        pick(app, R.id.action_stop_edit_kif);
        assertEquals("Move 4: \u25CBg9", text(app, R.id.move_notation));
        assertTrue(menu(app).startsWith("Tweet;Edit record;"));
    }
}
