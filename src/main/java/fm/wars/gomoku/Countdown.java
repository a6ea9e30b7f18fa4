/*
 * Schedules a repeating tick on the main looper's Handler: the constructor posts the first run for
 * beginMillis, each run posts the next one 200 ms later, and stop ends the chain and reports how
 * long the countdown has run. The stopped flag is checked before and after each tick, so a stop
 * from inside the tick ends the chain too.
 */
package fm.wars.gomoku;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread about every 200 ms from beginMillis (at once when that has
 * passed) until stop().
 */
public class Countdown {
    private static final long INTERVAL_MS = 200;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final long beginMillis;
    private final Runnable tick;
    private boolean stopped;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            if (stopped) return;
            tick.run();
            // The tick may have stopped this countdown.
            if (!stopped) handler.postDelayed(this, INTERVAL_MS);
        }
    };

    Countdown(long beginMillis, Runnable tick) {
        this.beginMillis = beginMillis;
        this.tick = tick;
        long delay = beginMillis - System.currentTimeMillis();
        // A beginMillis in the past gives a negative delay, clipped to 0 so the first tick runs as
        // soon as the looper gets to it.
        handler.postDelayed(loop, delay > 0 ? delay : 0);
    }

    /** Stops the ticks and returns the ms elapsed since beginMillis, 0 if it has not begun. */
    long stop() {
        stopped = true;
        handler.removeCallbacks(loop);
        long elapsed = System.currentTimeMillis() - beginMillis;
        return elapsed > 0 ? elapsed : 0;
    }
}
