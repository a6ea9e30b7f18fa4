package fm.wars.gomoku;

// Walks the solving problem queue that "continue" takes the next problem from.
public class ProblemManager2 {
    private static final ProblemManager2 instance = new ProblemManager2();

    public static ProblemManager2 getInstance() {
        return instance;
    }

    public void reset() {
    }

    public void setPool(ProblemPool pool) {
    }

    public int remaining() {
        return 0;
    }

    public void nextProblem() {
    }
}
