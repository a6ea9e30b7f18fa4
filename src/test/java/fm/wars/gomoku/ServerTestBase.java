/*
 * Gives each test a fresh GameServer on its own port, points ServerClient.baseUrl at it and clears
 * the shared Account before the test body runs. Tests then drive players over HTTP with user, as
 * and pair, touch the app's board with tap, and use await to pump the main looper until the app's
 * callbacks have landed.
 */
package fm.wars.gomoku;

import static org.junit.Assert.fail;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import fm.wars.gomoku.stub.GameServer;

/** Tests that run the app against a game server stand-in of their own, on a free loopback port. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {
    protected GameServer server;

    @Before
    public void startServer() throws Exception {
        server = GameServer.start(0);
        ServerClient.baseUrl = server.baseUrl();
        // Account is a shared singleton, so it is reset to empty strings here and no login from an
        // earlier test carries over.
        Account.getInstance().setUser("", "", "", false);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected static JsonObject call(String path, Object... kv) throws Exception {
        Map<String, Object> p = new HashMap<>();
        // Arguments alternate key then value: call(p, "a", 1, "b", 2) posts {a=1, b=2}. An odd
        // count throws ArrayIndexOutOfBoundsException, and a key that is not a String throws
        // ClassCastException.
        for (int i = 0; i < kv.length; i += 2) p.put((String)kv[i], kv[i + 1]);
        return ServerClient.postSync(path, p);
    }

    // Signs up; returns {"userId", id, "token", token}, ready to start a request's parameters.
    protected static Object[] user(String name, boolean app) throws Exception {
        JsonObject r = call("/api/account/signup", "name", name);
        // With app true, the same login is also set on the app's Account, so the app acts as this
        // user.
        if (app) Account.getInstance().setUser(r.get("userId").getAsString(), name, r.get("token").getAsString(), false);
        return new Object[] {"userId", r.get("userId").getAsString(), "token", r.get("token").getAsString()};
    }

    protected static JsonObject as(Object[] user, String path, Object... kv) throws Exception {
        Object[] all = new Object[user.length + kv.length];
        System.arraycopy(user, 0, all, 0, user.length);
        // The user's pairs come first, so a key repeated in kv overwrites them when call puts the
        // pairs into its HashMap.
        System.arraycopy(kv, 0, all, user.length, kv.length);
        return call(path, all);
    }

    protected static String pair(Object[] user, Object... request) throws Exception {
        JsonObject r = as(user, "/api/game/request", request);
        // Null when the reply carries no id field.
        return r.has("id") ? r.get("id").getAsString() : null;
    }

    /** Runs the main looper (and its clock) until the condition holds, while the app's requests go on in the background. */
    protected static void await(BooleanSupplier condition) {
        // The condition is checked before any idling, so one that already holds returns at once;
        // the 15 s deadline is real time, not looper time.
        for (long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean(); ) {
            if (System.currentTimeMillis() > end) fail("timed out");
            // Idling moves the looper's clock 20 ms, and the real sleep gives background request
            // threads time to finish.
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected static void tap(GameActivity activity, int c, int r) {
        BoardView board = activity.findViewById(R.id.board);
        // Centre of cell (c, r) on the 15 by 15 grid: c = 7 on a 300 px wide board gives x = 7.5 *
        // 300 / 15 = 150.
        float x = (c + 0.5f) * board.getWidth() / 15, y = (r + 0.5f) * board.getHeight() / 15;
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            board.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
    }
}
