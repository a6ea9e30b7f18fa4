/*
 * Hands out problem ids from the current ProblemPool in order. nextProblem() puts the next id in
 * problemId for SolverSession.start() to send, and asks the pool to refill once the queue is used
 * up.
 */
package fm.wars.gomoku;

// Walks the solving problem queue that "continue" takes the next problem from.
public class ProblemManager2 {
    private static final ProblemManager2 instance = new ProblemManager2();
    private ProblemPool pool;
    private int index;
    // The problem SolverSession.start() asks for next, null for one of the server's choice.
    String problemId;

    public static ProblemManager2 getInstance() {
        return instance;
    }

    public void reset() {
        index = 0;
    }

    public void setPool(ProblemPool pool) {
        // Setting the same pool again keeps the position; a different pool starts from its first
        // problem.
        if (pool == this.pool) return;
        this.pool = pool;
        index = 0;
    }

    public int remaining() {
        return pool == null ? 0 : pool.ids.size() - index;
    }

    // Takes the next problem; the pool is refilled as soon as its last problem is taken.
    public void nextProblem() {
        // Precondition: remaining() must be positive, or get throws.
        problemId = pool.ids.get(index++);
        if (remaining() == 0) pool.refill();
    }
}
