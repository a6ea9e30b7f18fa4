/*
 * Holds one player's clock; advance returns a new ClockState rather than changing this one, and
 * isExpired is true only once both times are at or below zero.
 */
package fm.wars.gomoku;

/**
 * One side's clock: the main time left and the byoyomi (time per move once the main time is used
 * up), both in ms.
 */
public class ClockState {
    long remaining;
    long byoyomi;

    ClockState(long remaining, long byoyomi) {
        this.remaining = remaining;
        this.byoyomi = byoyomi;
    }

    /** This clock after elapsedMs of thinking: the main time goes first, then the byoyomi. */
    ClockState advance(long elapsedMs) {
        long left = remaining - elapsedMs;
        long byo = byoyomi;
        // Overrun past the main time is taken from the byoyomi: 3000 left and 5000 used gives left
        // 0 and a byoyomi 2000 smaller.
        if (left < 0) {
            byo += left;
            left = 0;
        }
        return new ClockState(left, byo);
    }

    boolean isExpired() {
        return remaining <= 0 && byoyomi <= 0;
    }
}
