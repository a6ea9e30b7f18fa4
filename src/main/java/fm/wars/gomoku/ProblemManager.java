package fm.wars.gomoku;

import android.content.Context;

// The practice problem sets shipped as assets, the current problem and each problem's solved state.
public class ProblemManager {
    private static final ProblemManager instance = new ProblemManager();

    public static ProblemManager getInstance() {
        return instance;
    }

    public int getSolvedCount(Context context, String setId) {
        return 0;
    }

    public int getTotalCount(Context context, String setId) {
        return 0;
    }

    public void loadSet(Context context, String setId) {
    }

    public int getProblemCount() {
        return 0;
    }

    public MoveHistory getCurrentProblem() {
        return null;
    }

    public void markSolved() {
    }

    public boolean isSolved() {
        return false;
    }

    public MoveHistory moveProblem(int direction) {
        return null;
    }
}
