package fm.wars.gomoku;

import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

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
        Account.getInstance().setUser("", "", "", false);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds, while the app's requests go on in the background. */
    protected static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
