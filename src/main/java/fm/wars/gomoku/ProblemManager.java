/*
 * Keeps the practice set in use. loadSet() reads the set's problems from assets and restores the
 * saved position, then the position methods read and move it. Solved problem numbers are kept per
 * set as a string set, and the current number per set as an int, both in the "problems"
 * preferences. loadSet must run before getCurrentProblem, moveProblem, markSolved or isSolved,
 * since they use the prefs and setId it stores.
 */
package fm.wars.gomoku;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

// The practice problem sets shipped as assets (problems/<setId>.txt, one pdata a line), the current
// problem and each problem's solved state, kept in preferences.
public class ProblemManager {
    private static final ProblemManager instance = new ProblemManager();

    private SharedPreferences prefs;
    private String setId;
    private ArrayList<String> problems = new ArrayList<>();
    private int current;

    public static ProblemManager getInstance() {
        return instance;
    }

    static ArrayList<String> readSet(Context context, String setId) {
        ArrayList<String> lines = new ArrayList<>();
        // If the asset is missing, open throws an IOException, which is caught below and leaves
        // the list empty. The reader is closed either way.
        try (BufferedReader r = new BufferedReader(new InputStreamReader(context.getAssets().open("problems/" + setId + ".txt")))) {
            // Blank lines are skipped, so problem numbers count only the lines that hold a
            // problem.
            for (String s; (s = r.readLine()) != null; )
                if (!s.trim().isEmpty()) lines.add(s);
        } catch (IOException e) {
            // no such set: it has no problems
        }
        return lines;
    }

    private static Set<String> solved(SharedPreferences prefs, String setId) {
        // The returned set must not be changed in place; markSolved copies it before adding.
        return prefs.getStringSet("solved_" + setId, Collections.<String>emptySet());
    }

    public int getSolvedCount(Context context, String setId) {
        return solved(context.getSharedPreferences("problems", Context.MODE_PRIVATE), setId).size();
    }

    public int getTotalCount(Context context, String setId) {
        return readSet(context, setId).size();
    }

    public void loadSet(Context context, String setId) {
        prefs = context.getSharedPreferences("problems", Context.MODE_PRIVATE);
        this.setId = setId;
        problems = readSet(context, setId);
        // A saved position past the end of the set is clamped to the last problem.
        current = Math.min(prefs.getInt("current_" + setId, 0), problems.size() - 1);
    }

    public int getProblemCount() {
        return problems.size();
    }

    public MoveHistory getCurrentProblem() {
        MoveHistory problem = new MoveHistory();
        // Isotope 0 keeps the moves as written, and the problem's index is its position in the
        // set.
        problem.load(problems.get(current), 0, current);
        return problem;
    }

    public void markSolved() {
        // This is a copy because a set from getStringSet must not be modified, and the edit needs
        // a new set to store.
        Set<String> s = new HashSet<>(solved(prefs, setId));
        s.add(Integer.toString(current));
        prefs.edit().putStringSet("solved_" + setId, s).apply();
    }

    public boolean isSolved() {
        return solved(prefs, setId).contains(Integer.toString(current));
    }

    public MoveHistory moveProblem(int direction) {
        // Adding the size before the modulo keeps a backward step non-negative. With 10 problems,
        // stepping -1 from 0 gives (0 - 1 + 10) % 10 = 9, the last problem.
        current = (current + direction + problems.size()) % problems.size();
        prefs.edit().putInt("current_" + setId, current).apply();
        return getCurrentProblem();
    }
}
