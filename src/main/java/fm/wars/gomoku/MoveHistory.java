/*
 * Holds a move list as board codes. load() parses a problem's cell names and applies the isotope
 * symmetry to each one, and addMove and undoMove grow and shrink the list during an attempt.
 */
package fm.wars.gomoku;

import java.util.ArrayList;

/**
 * The moves of a practice or solving problem, or of an attempt at one, encoded y*32+x as in Board.
 *
 * Problem data (pdata) is the list of moves as cell names separated by spaces, the first move
 * black, e.g. "h8 i9 j10 h9". A cell name is a column letter a-o (left to right) and a row
 * number 1-15 (bottom to top), so "h8" is the centre. The isotope (0-7) picks one of the 8
 * symmetries of the board, applied to every move: bit 2 mirrors left and right, then bits 0-1
 * turn the board that many quarter turns ((x, y) becomes (14-y, x)). Isotope 0 keeps the moves as written.
 */
public class MoveHistory {
    final ArrayList<Integer> moves = new ArrayList<>();
    private int index;

    // index: the problem's number in its set (0-based), returned by getIndex().
    public void load(String pdata, int isotope, int index) {
        this.index = index;
        for (String name : pdata.trim().split("\\s+")) {
            // A blank pdata trims to "", which splits to one empty name; skipping it gives no
            // moves instead of a failed parse.
            if (name.isEmpty()) continue;
            int m = Board.cellOf(name);
            int x = Board.columnOf(m), y = Board.rowOf(m);
            // The mirror comes before the turns. With isotope 5, (2, 3) becomes (12, 3), then one
            // turn gives (14-3, 12) = (11, 12).
            if ((isotope & 4) != 0) x = 14 - x;
            // Each pass is one quarter turn, so bits 0-1 give 0 to 3 turns.
            for (int i = 0; i < (isotope & 3); i++) {
                int t = x;
                x = 14 - y;
                y = t;
            }
            moves.add(Board.encode(x, y));
        }
    }

    public void addMove(int x, int y) {
        moves.add(Board.encode(x, y));
    }

    public void undoMove() {
        // A move must exist: on an empty list, remove(-1) throws.
        moves.remove(moves.size() - 1);
    }

    public int moveCount() {
        return moves.size();
    }

    public int getIndex() {
        return index;
    }
}
