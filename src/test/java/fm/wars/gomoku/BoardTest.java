/*
 * Checks Board's renju rules directly, with no activity or server. pos() builds a position from
 * cell names through MoveHistory, and game() feeds notation strings to Board.load through a
 * GameSession whose moveCount and moveAt are overridden. Cells are named by column letter and row
 * number, and tryMove(x, y) takes x = letter - 'a' and y = 15 - number, so h8 is (7, 7) and a15 is
 * (0, 0). The tests cover black's forbidden moves, the Tarannikov opening area, the swap opening
 * and its notations, edit branches, puzzle helpers and symmetry.
 */
package fm.wars.gomoku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import fm.wars.gomoku.Board.MoveResult;

public class BoardTest {
    // A position with the given stones (cell names), padded with far stones so that toMove (0 black, 1 white) moves.
    private static Board pos(String black, String white, int toMove) {
        List<String> b = names(black), w = names(white);
        // Pads white on rows 1 and 3 and black on rows 15 and 13, two columns apart, until white
        // has toMove fewer stones than black. For example, four black stones with toMove 0 get
        // white a1 c1 e1 g1, and four white stones with toMove 1 get black a15 c15 e15 g15 i15.
        for (int i = 0; w.size() < b.size() - toMove; i++) w.add((char)('a' + i % 8 * 2) + "" + (1 + i / 8 * 2));
        for (int i = 0; b.size() - toMove < w.size(); i++) b.add((char)('a' + i % 8 * 2) + "" + (15 - i / 8 * 2));
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < b.size(); i++)
            sb.append(b.get(i)).append(' ').append(i < w.size() ? w.get(i) : "").append(' ');
        MoveHistory h = new MoveHistory();
        h.load(sb.toString(), 0, 0);
        Board board = new Board();
        board.loadMoves(h);
        return board;
    }

    private static List<String> names(String s) {
        return s.isEmpty() ? new ArrayList<String>() : new ArrayList<>(Arrays.asList(s.split(" ")));
    }

    private static Board game(String rule, final String... notations) {
        GameSession s = new GameSession() {
            @Override public int moveCount() { return notations.length; }
            // moveAt is 1-based here, so notations[i - 1] is move i.
            @Override public MoveInfo moveAt(int i) {
                MoveInfo m = new MoveInfo();
                m.notation = notations[i - 1];
                return m;
            }
        };
        s.info.rule = rule;
        Board board = new Board();
        board.load(s, -1, -1, null);
        return board;
    }

    @Test public void fiveAndOverline() {
        // h8 is (7, 7); black: exactly five wins, six is forbidden; white: five or more wins.
        assertEquals(MoveResult.MOVE_5, pos("d8 e8 f8 g8", "", 0).tryMove(7, 7));
        // i8 joins d8 to h8 into six in a row.
        assertEquals(MoveResult.MOVE_ILLEGAL_6, pos("d8 e8 f8 g8 i8", "", 0).tryMove(7, 7));
        assertEquals(MoveResult.MOVE_5, pos("", "d8 e8 f8 g8", 1).tryMove(7, 7));
        assertEquals(MoveResult.MOVE_5, pos("", "d8 e8 f8 g8 i8", 1).tryMove(7, 7));
        // A five wins over an overline on another line.
        assertEquals(MoveResult.MOVE_5, pos("d8 e8 f8 g8 h9 h10 h11 h12 h13", "", 0).tryMove(7, 7));
    }

    @Test public void doubleThreeAndDoubleFour() {
        // f8 g8 h8 and h8 h9 h10 make two threes at once.
        assertEquals(MoveResult.MOVE_ILLEGAL_33, pos("f8 g8 h9 h10", "", 0).tryMove(7, 7));
        assertEquals(MoveResult.MOVE_ILLEGAL_44, pos("e8 f8 g8 h9 h10 h11", "", 0).tryMove(7, 7));
        // With d8, f8, g8, h8 and j8, both e8 and i8 would complete five, which is a double four
        // on a single line.
        assertEquals(MoveResult.MOVE_ILLEGAL_44, pos("d8 f8 g8 j8", "", 0).tryMove(7, 7));
        assertEquals(MoveResult.MOVE_OK, pos("e8 f8 g8 h9 h10", "", 0).tryMove(7, 7));
        // White has no forbidden moves.
        assertEquals(MoveResult.MOVE_OK, pos("", "f8 g8 h9 h10", 1).tryMove(7, 7));
    }

    @Test public void threeThatCannotBecomeStraightFour() {
        // Blocked by white at e8, or every straight four on the line would be an overline.
        assertEquals(MoveResult.MOVE_OK, pos("f8 g8 h9 h10", "e8", 0).tryMove(7, 7));
        assertEquals(MoveResult.MOVE_OK, pos("c8 f8 g8 k8 h9 h10", "", 0).tryMove(7, 7));
        // With d8 white, i8 is the only straight-four point; as an overline point for black it makes no three.
        assertEquals(MoveResult.MOVE_ILLEGAL_33, pos("f8 g8 h9 h10", "d8", 0).tryMove(7, 7));
        // Black i5 i6 i7 i9 i10 make i8 a six point, so the horizontal three no longer counts and
        // only the vertical one remains.
        assertEquals(MoveResult.MOVE_OK, pos("f8 g8 h9 h10 i10 i9 i7 i6 i5", "d8", 0).tryMove(7, 7));
    }

    @Test public void tarannikovSquares() {
        String[] moves = {"B:h8", "W:i8", "B:h6", "W:k8", "B:h12"};
        MoveResult[] errors = {MoveResult.MOVE_ILLEGAL_FIRST_MOVE_NOT_TENGEN,
                MoveResult.MOVE_ILLEGAL_SECOND_MOVE_NOT_TENGEN8, MoveResult.MOVE_ILLEGAL_THIRD_MOVE_NOT_TENGEN24,
                MoveResult.MOVE_ILLEGAL_4TH_MOVE_NOT_TENGEN49, MoveResult.MOVE_ILLEGAL_5TH_MOVE_NOT_TENGEN81};
        for (int n = 0; n < 5; n++) {
            Board board = game("TANAKOV", Arrays.copyOf(moves, n));
            assertFalse(board.isSetupPending());
            // Before move n + 1, the point (8 + n, 8 + n) lies outside the allowed area, so each
            // step gets its own error; with no moves, for example, i7 is refused as a first move.
            assertEquals(errors[n], board.tryMove(8 + n, 8 + n));
            // cellOf reads the cell after the colour prefix, and columnOf and rowOf turn it back
            // into tryMove coordinates.
            int m = Board.cellOf(moves[n].substring(2));
            assertEquals(MoveResult.MOVE_OK, board.tryMove(Board.columnOf(m), Board.rowOf(m)));
        }
        assertEquals(MoveResult.MOVE_OK, game("TANAKOV", moves).tryMove(0, 0));
    }

    @Test public void swapFlowAndNotations() {
        Board board = game(null);
        assertTrue(board.isSetupPending());
        // The three taps during setup place h8, h9 and i7, and only the third completes the swap
        // proposal.
        board.tryMove(7, 7);
        board.tryMove(7, 6);
        assertFalse(board.isSwapMove(Board.encode(7, 6)));
        board.tryMove(8, 8);
        assertTrue(board.isSwapMove(Board.encode(8, 8)));
        String swap = board.swapNotation();
        assertEquals("SWAP:h8,h9,i7", swap);
        assertEquals("\u25CFh8 \u25CBh9 \u25CFi7", Board.formatNotation(null, swap));

        board = game(null, swap);
        assertTrue(board.isWaitingSwap() && board.canChooseColor() && !board.isSetupPending());
        // h9 (7, 6) holds a white stone, and the last move points to i7.
        assertEquals(2, board.stoneAt(7, 6));
        assertEquals(Board.encode(8, 8), board.lastMoveIndex);
        // Taking black is sent; keeping white lets the fourth move be played as setup notation.
        assertTrue(board.canSelectColor(0));
        assertFalse(board.canSelectColor(1));
        assertTrue(board.swapChosen && !board.canChooseColor());
        assertEquals(MoveResult.MOVE_OK, board.tryMove(9, 9));
        assertEquals(3, board.getMoveCount());
        String keep = Board.setupNotation(board.colorOf(1), 9, 9);
        // Loading the keep notation as the next record puts white's j6 (9, 9) on the board and
        // leaves player 0 on black.
        board = game(null, swap, keep);
        assertTrue(board.isSwapOffered() && !board.isWaitingSwap());
        assertEquals(2, board.stoneAt(9, 9));
        assertEquals(0, board.colorOf(0));

        board = game(null, swap, Board.swapChoice(0));
        assertTrue(board.isSwapped());
        assertEquals(1, board.colorOf(0));
        assertEquals(0, board.colorOf(1));
        String fourth = Board.moveNotation(board.colorOf(0), 9, 9);
        assertEquals("\u25CBj6", Board.formatNotation(null, fourth));
        board = game(null, swap, Board.swapChoice(0), fourth);
        assertTrue(board.isSwapReady() && !board.isSwapped());
        assertEquals(2, board.stoneAt(9, 9));
        assertEquals(0, board.colorOf(1));
    }

    @Test public void editBranch() {
        GameSession s = new GameSession() {
            @Override public int moveCount() { return 1; }
            @Override public MoveInfo moveAt(int i) {
                MoveInfo m = new MoveInfo();
                m.notation = "SWAP:h8,h9,i7";
                return m;
            }
        };
        Board board = new Board();
        // With numbering from 3 and this branch, the count reaches 5, (2, 2) is numbered 4, and
        // entry 99 gets no number.
        board.load(s, 3, 1, new ArrayList<>(Arrays.asList(Board.encode(1, 1), Board.encode(2, 2), 99)));
        assertEquals(5, board.getMoveCount());
        assertEquals(3, board.numberingStart);
        assertEquals(4, board.moveNumbers[Board.encode(2, 2)]);
        assertEquals(-1, board.moveNumbers[99]);
    }

    @Test public void problemHelpers() {
        Board board = pos("e8 f8 g8", "", 0);
        assertTrue(board.makesFour(7, 7));
        assertFalse(board.makesFour(7, 0));
        assertTrue(board.canContinue());
        assertEquals(-1, board.findWinningMove());
        // With d8 and h8 white, the three cannot grow to five, so there is nothing to continue.
        assertFalse(pos("e8 f8 g8", "d8 h8", 0).canContinue());
        // With black on e8 to h8, the winning point is d8, (3, 7).
        assertEquals(Board.encode(3, 7), pos("e8 f8 g8 h8", "", 0).findWinningMove());
        // An open four cannot be stopped; a closed one has one defence.
        assertEquals(-1, pos("e8 f8 g8 h8", "", 1).findDefendingMove());
        // A white stone on d8 leaves i8 (8, 7) as the only point that stops five.
        assertEquals(Board.encode(8, 7), pos("e8 f8 g8 h8", "d8", 1).findDefendingMove());
        // White's only five point h8 is a double three for black.
        assertEquals(-1, pos("f8 g8 i7 j6 h13", "h9 h10 h11 h12", 0).findDefendingMove());
        // Without g8 and j6, h8 is no double three for black, so it is the defence.
        assertEquals(Board.encode(7, 7), pos("f8 i7 h13", "h9 h10 h11 h12", 0).findDefendingMove());
    }

    @Test public void symmetry() {
        MoveHistory h = new MoveHistory();
        h.load("h8 a15", 5, 3); // mirror, then a quarter turn: a15 (0, 0) -> (14, 0) -> (14, 14)
        assertEquals(3, h.getIndex());
        Board board = new Board();
        board.loadMoves(h);
        assertEquals(1, board.stoneAt(7, 7));
        assertEquals(2, board.stoneAt(14, 14));
    }
}
