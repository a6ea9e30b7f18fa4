/*
 * Keeps a renju position and checks moves against the rules. load and loadMoves rebuild the stones
 * from a game's notation or from a plain list of cells. place lays each stone, taking its colour
 * from how many stones come before it. The swap-opening state (setupDone, choice, swapChosen) is
 * read by the swap queries. tryMove, makesFour and the search methods test a point by writing a
 * stone into cells, evaluating, and writing 0 back, so they expect that point to be empty and
 * leave the position unchanged.
 */
package fm.wars.gomoku;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A 15x15 renju position. A cell is encoded as y*32+x (x = column 0-14 from the left, y = row 0-14
 * from the top); the codes with x >= 15 lie off the board.
 *
 * Notation of a game's moves (what the notation methods produce, what the server stores verbatim
 * and what load() reads). A cell name is a column letter a-o and a row number 1-15 counted from
 * the bottom, so "h8" is the centre:
 *   "B:h8", "W:h8"       a move by black or white
 *   "SWAP:h8,h9,i9"      the swap opening's first three stones (black, white, black), set up by
 *                        the first player (slot 0)
 *   "CHOOSE:B"           the second player's choice after the setup: it takes black, so the
 *                        colours are swapped and the first player plays the fourth move as white
 *   "CHOOSE:W"           the second player keeps white and plays the fourth move
 *   "SETUP:W:h9"         the second player keeps white by playing the fourth move at once
 * Stones always alternate black, white, black, ... Under the Tarannikov rule ("TANAKOV") there
 * is no swap opening. The side to move is the slot whose colorOf() is getMoveCount() & 1.
 */
public class Board {
    public enum MoveResult {
        MOVE_OK, MOVE_5, MOVE_ILLEGAL_FIRST_MOVE_NOT_TENGEN, MOVE_ILLEGAL_SECOND_MOVE_NOT_TENGEN8,
        MOVE_ILLEGAL_THIRD_MOVE_NOT_TENGEN24, MOVE_ILLEGAL_4TH_MOVE_NOT_TENGEN49,
        MOVE_ILLEGAL_4TH_MOVE_NOT_IN5x5_FROM_OTHERSTONES, MOVE_ILLEGAL_5TH_MOVE_NOT_TENGEN81,
        MOVE_ILLEGAL_6, MOVE_ILLEGAL_33, MOVE_ILLEGAL_44
    }

    /**
     * Indexed by the number of stones already played, so entry n is the error for the (n+1)th
     * stone.
     */
    private static final MoveResult[] TENGEN = {
        MoveResult.MOVE_ILLEGAL_FIRST_MOVE_NOT_TENGEN, MoveResult.MOVE_ILLEGAL_SECOND_MOVE_NOT_TENGEN8,
        MoveResult.MOVE_ILLEGAL_THIRD_MOVE_NOT_TENGEN24, MoveResult.MOVE_ILLEGAL_4TH_MOVE_NOT_TENGEN49,
        MoveResult.MOVE_ILLEGAL_5TH_MOVE_NOT_TENGEN81
    };
    /**
     * Steps along a row, a column and the two diagonals. The unused codes 15-31 of each row make a
     * step past an edge land off the board, e.g. from column 14 a step of 1 or 33 reaches column
     * 15, where stone() gives -1.
     */
    private static final int[] DIRS = {1, 32, 33, 31};
    private static final int SIZE = 15 * 32;

    /**
     * Cell code of the last stone placed, or -1 when there is none.
     */
    public int lastMoveIndex = -1;
    /**
     * For each cell, the 0-based index of its stone in play order, or -1 when empty.
     */
    public int[] moveNumbers = new int[SIZE];
    /**
     * Number of stones that came from the session's own moves; stones from index numberingStart on
     * came from the edit branch.
     */
    public int numberingStart;
    public String message;
    // The second player has kept white in the colour dialog and is to play the fourth move.
    public boolean swapChosen;
    // No more play on this board (a lost or abandoned problem).
    public boolean finished;

    /**
     * For each cell: 0 empty, 1 black, 2 white.
     */
    private final int[] cells = new int[SIZE];
    private final ArrayList<Integer> moves = new ArrayList<>();
    private boolean tarannikov;
    private boolean swapRule;
    private boolean setupDone;
    private int choice = -1; // colour taken by the second player, -1 before the choice

    public Board() {
        Arrays.fill(moveNumbers, -1);
    }

    public static int encode(int c, int r) {
        return r * 32 + c;
    }

    public static int columnOf(int m) {
        return m % 32;
    }

    public static int rowOf(int m) {
        return m / 32;
    }

    static String cellName(int m) {
        // Example: code 231 is column 7, row 7, giving "h" and 15 - 7 = 8, so "h8".
        return (char)('a' + columnOf(m)) + Integer.toString(15 - rowOf(m));
    }

    static int cellOf(String name) {
        // Inverse of cellName: "h8" gives column 7 and row 15 - 8 = 7.
        return encode(name.charAt(0) - 'a', 15 - Integer.parseInt(name.substring(1)));
    }

    public static String moveNotation(int color, int col, int row) {
        return (color == 0 ? "B:" : "W:") + cellName(encode(col, row));
    }

    public static String setupNotation(int color, int c, int r) {
        return "SETUP:" + moveNotation(color, c, r);
    }

    public static String swapChoice(int color) {
        return color == 0 ? "CHOOSE:B" : "CHOOSE:W";
    }

    public String swapNotation() {
        StringBuilder sb = new StringBuilder("SWAP:");
        for (int i = 0; i < moves.size(); i++)
            sb.append(i > 0 ? "," : "").append(cellName(moves.get(i)));
        return sb.toString();
    }

    // Stones as black/white discs, e.g. "\u25CFh8", a colour choice as "\u21C4\u25CF".
    public static String formatNotation(Context context, String notation) {
        // "SWAP:h8,h9,i9" first becomes "Bh8 Wh9 Bi9"; each capital B and W then becomes a black
        // or white disc, which leaves the lowercase column letters alone.
        if (notation.startsWith("SWAP:")) {
            String[] m = notation.substring(5).split(",");
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < m.length; i++)
                sb.append(i > 0 ? " " : "").append((i & 1) == 0 ? "B" : "W").append(m[i]);
            notation = sb.toString();
        }
        return notation.replace("SETUP:", "").replace("CHOOSE:", "\u21C4").replace(":", "")
                .replace('B', '\u25CF').replace('W', '\u25CB');
    }

    // The position after currentMove moves of the session (-1: all), then the edit branch's moves.
    public void load(GameSession session, int currentMove, int editStartMove, ArrayList<Integer> editMoves) {
        tarannikov = "TANAKOV".equals(session.info.rule);
        swapRule = !tarannikov;
        int n = currentMove < 0 ? session.moveCount() : currentMove;
        int edits = 0;
        // Example: currentMove 10, editStartMove 6 and two edit moves give edits = min(4, 2) = 2,
        // so session moves 1 to 6 are applied and then both edit stones.
        if (editStartMove >= 0 && n > editStartMove) {
            edits = Math.min(n - editStartMove, editMoves.size());
            n = editStartMove;
        }
        n = Math.min(n, session.moveCount());
        for (int i = 1; i <= n; i++)
            apply(session.moveAt(i).notation);
        // Counts stones, not notations: a CHOOSE entry places no stone.
        numberingStart = moves.size();
        for (int i = 0; i < edits; i++)
            place(editMoves.get(i));
    }

    private void apply(String s) {
        if (s.startsWith("SWAP:")) {
            for (String m : s.substring(5).split(","))
                place(cellOf(m));
            setupDone = true;
        } else if (s.startsWith("CHOOSE:")) {
            choice = s.endsWith("B") ? 0 : 1;
        } else if (s.startsWith("SETUP:")) {
            choice = 1;
            // Skips the eight characters of "SETUP:W:"; keeping white this way also records choice
            // 1.
            place(cellOf(s.substring(8)));
        } else {
            place(cellOf(s.substring(2)));
        }
    }

    public void loadMoves(MoveHistory history) {
        // Unlike load, this clears the stones first; the rule and swap state are left as they
        // were.
        Arrays.fill(cells, 0);
        Arrays.fill(moveNumbers, -1);
        moves.clear();
        lastMoveIndex = -1;
        for (int m : history.moves)
            place(m);
    }

    private void place(int m) {
        // Colour by parity: the 1st, 3rd and 5th stones are black (1), the others white (2).
        cells[m] = (moves.size() & 1) + 1;
        moveNumbers[m] = moves.size();
        moves.add(m);
        lastMoveIndex = m;
    }

    public int getMoveCount() {
        return moves.size();
    }

    public int stoneAt(int x, int y) {
        return cells[encode(x, y)];
    }

    // Swap opening states, in the order they occur.
    public boolean isSetupPending() {
        return swapRule && !setupDone;
    }

    public boolean isSwapMove(int m) {
        return isSetupPending() && moves.size() == 3 && lastMoveIndex == m;
    }

    public boolean isWaitingSwap() {
        return setupDone && choice < 0;
    }

    public boolean canChooseColor() {
        return isWaitingSwap() && !swapChosen;
    }

    // Taking black is sent as a choice; keeping white sends nothing but lets the fourth move be played.
    public boolean canSelectColor(int color) {
        // Side effect: asking for white while the choice is open sets swapChosen and returns
        // false, which ends canChooseColor.
        if (color == 1 && canChooseColor())
            swapChosen = true;
        return color == 0 && canChooseColor();
    }

    public boolean isSwapped() {
        return choice == 0 && moves.size() == 3;
    }

    public boolean isSwapOffered() {
        return choice == 1 && moves.size() == 4;
    }

    public boolean isSwapReady() {
        return choice == 0 && moves.size() == 4;
    }

    // Colour (0 black, 1 white) played by a slot.
    public int colorOf(int slot) {
        // After "CHOOSE:B" (choice 0), slot 0 plays white and slot 1 black, so the fourth stone
        // (index 3, white) is slot 0's.
        return choice == 0 ? slot ^ 1 : slot;
    }

    /**
     * Checks a move by the side to move. Only the setup stones of the swap opening are placed here,
     * since this board alone holds them until the swap notation is sent; other callers rebuild
     * the board from the moves they keep.
     */
    public MoveResult tryMove(int c, int r) {
        int n = moves.size();
        // Under the Tarannikov rule, stone n (counting from 0) must lie within Chebyshev distance
        // n of the centre (7,7). Example: a third stone (n = 2) at (10,7) is 3 away, so TENGEN[2]
        // is returned.
        if (tarannikov && n < 5 && Math.max(Math.abs(c - 7), Math.abs(r - 7)) > n)
            return TENGEN[n];
        MoveResult result = judge(encode(c, r), (n & 1) + 1);
        // Placed only while the setup is pending and the move is legal or a five.
        if (isSetupPending() && legal(result))
            place(encode(c, r));
        return result;
    }

    // The move makes a four, or a five, for the side to move.
    public boolean makesFour(int x, int y) {
        return four(encode(x, y), (moves.size() & 1) + 1);
    }

    public int findWinningMove() {
        int s = (moves.size() & 1) + 1;
        // Scans codes in order, so the lowest code wins when there are several; padding codes give
        // -1 from stone() and are skipped.
        for (int p = 0; p < SIZE; p++)
            if (stone(p) == 0 && five(p, s))
                return p;
        return -1;
    }

    // The only point that stops the opponent's five, or -1 (no such single point, or forbidden for black).
    public int findDefendingMove() {
        int s = (moves.size() & 1) + 1;
        int found = -1;
        for (int p = 0; p < SIZE; p++) {
            if (stone(p) == 0 && five(p, 3 - s)) {
                // Two or more five points for the opponent cannot all be blocked, so no single
                // defence exists.
                if (found >= 0)
                    return -1;
                found = p;
            }
        }
        // Black (s == 1) may not defend on a point that is forbidden to it.
        if (found >= 0 && s == 1 && !legal(judge(found, 1)))
            return -1;
        return found;
    }

    // The side to move (the attacker) still has a legal move that makes a four.
    public boolean canContinue() {
        int s = (moves.size() & 1) + 1;
        for (int p = 0; p < SIZE; p++)
            if (stone(p) == 0 && four(p, s) && (s == 2 || legal(judge(p, 1))))
                return true;
        return false;
    }

    private static boolean legal(MoveResult r) {
        return r == MoveResult.MOVE_OK || r == MoveResult.MOVE_5;
    }

    private int stone(int p) {
        // Off the board (negative, past the last row, or column 15-31) gives -1, which matches
        // neither a stone nor an empty cell.
        return p >= 0 && p < SIZE && p % 32 < 15 ? cells[p] : -1;
    }

    private int run(int p, int d, int s) {
        // Counts p itself whatever it holds, then the same-coloured stones contiguous on both
        // sides.
        int n = 1;
        for (int q = p + d; stone(q) == s; q += d) n++;
        for (int q = p - d; stone(q) == s; q -= d) n++;
        return n;
    }

    // Black needs exactly five, white five or more.
    private boolean fiveAt(int p, int d, int s) {
        int n = run(p, d, s);
        return s == 1 ? n == 5 : n >= 5;
    }

    private boolean five(int p, int s) {
        cells[p] = s;
        boolean f = false;
        for (int d : DIRS) f |= fiveAt(p, d, s);
        cells[p] = 0;
        return f;
    }

    private boolean four(int p, int s) {
        cells[p] = s;
        boolean f = false;
        for (int d : DIRS) f |= fiveAt(p, d, s) || fours(p, d, s) > 0;
        cells[p] = 0;
        return f;
    }

    // Fours through the stone at p in direction d; the two ends of an open four count as one.
    private int fours(int p, int d, int s) {
        int n = 0, first = 0, last = 0;
        for (int i = -4; i <= 4; i++) {
            int q = p + i * d;
            if (i == 0 || stone(q) != 0) continue;
            cells[q] = s;
            if (fiveAt(p, d, s)) {
                if (n++ == 0) first = i;
                last = i;
            }
            cells[q] = 0;
        }
        // Example: four black stones at offsets 0-3 are completed at -1 and at 4, two points 5
        // apart, so the open four counts once; any other pair of completion points counts as two
        // fours.
        return n == 2 && last - first == 5 ? 1 : n;
    }

    // Black four of exactly four stones through p with both ends open, each end making five.
    private boolean straightFour(int p, int d) {
        // a and b end at the last black stone on each side, and (a - b) / d is the stone count
        // minus one.
        int a = p, b = p;
        while (stone(a + d) == 1) a += d;
        while (stone(b - d) == 1) b -= d;
        // Both ends are empty and the points past them are not black, so filling either end makes
        // exactly five rather than six.
        return (a - b) / d == 3 && stone(a + d) == 0 && stone(b - d) == 0
                && stone(a + 2 * d) != 1 && stone(b - 2 * d) != 1;
    }

    // A black three through p: some legal move on the line makes it a straight four.
    private boolean three(int p, int d) {
        for (int i = -4; i <= 4; i++) {
            int q = p + i * d;
            if (i == 0 || stone(q) != 0) continue;
            cells[q] = 1;
            boolean straight = straightFour(p, d);
            cells[q] = 0;
            // Recursion: judge(q, 1) runs with p's stone still placed and may call three again, so
            // each nested level holds one more temporary stone.
            if (straight && legal(judge(q, 1)))
                return true;
        }
        return false;
    }

    // Renju judgement of a stone s (1 black, 2 white) at the empty point p; a five wins over a forbidden pattern.
    private MoveResult judge(int p, int s) {
        cells[p] = s;
        boolean five = false, six = false;
        int fours = 0, threes = 0;
        for (int d : DIRS) {
            int n = run(p, d, s);
            // An overline counts as a five for white and as a forbidden six for black.
            if (n == 5 || (n > 5 && s == 2)) {
                five = true;
            } else if (n > 5) {
                six = true;
            } else if (s == 1) {
                // White has no forbidden patterns, so only black lines are counted; a line that
                // holds a four is not also tested for a three.
                int f = fours(p, d, s);
                if (f > 0)
                    fours += f;
                else if (three(p, d))
                    threes++;
            }
        }
        cells[p] = 0;
        // Order of checks: five, then six, double four, double three. Example: a black stone
        // making two threes gives MOVE_ILLEGAL_33, but one that also makes exactly five gives
        // MOVE_5.
        if (five) return MoveResult.MOVE_5;
        if (six) return MoveResult.MOVE_ILLEGAL_6;
        if (fours > 1) return MoveResult.MOVE_ILLEGAL_44;
        if (threes > 1) return MoveResult.MOVE_ILLEGAL_33;
        return MoveResult.MOVE_OK;
    }
}
