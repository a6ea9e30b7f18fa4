/*
 * Handles incoming view links and routes them once the shared Account session is available.
 * onStart fetches and initializes the session and registers this activity as a listener, so
 * session is set before onResume reads the intent. A link with host game polls on a timer until
 * the session reports ready, then opens GameActivity for the linked id. A link with host main can
 * store credentials from its query and then opens MainActivity. Other hosts and non-view intents
 * leave this screen showing.
 */
package fm.wars.gomoku;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

import java.util.Timer;
import java.util.TimerTask;

public class Main2Activity extends Activity implements Account.SessionListener {
    private Account session;
    private Timer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main2);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes the next onResume act on the newest link, not the one
        // that launched the activity.
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        final Activity activity = this;
        final Intent intent = getIntent();
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri uri = intent.getData();
            if (uri != null) {
                String host = uri.getHost();
                if (host.equals("game")) {
                    final String gameId = uri.getLastPathSegment();
                    // The Handler is created on the main thread, so each timer tick moves back to
                    // that thread before touching the session or starting activities.
                    final Handler handler = new Handler();
                    timer = new Timer(false);
                    // Poll until the session is ready, then open the linked game; onPause stops it.
                    final TimerTask timerTask = new TimerTask() {
                        @Override
                        public void run() {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (session.isReady()) {
                                        Intent intent = new Intent(activity, GameActivity.class);
                                        intent.putExtra("id", gameId);
                                        startActivity(intent);
                                        timer.cancel();
                                        Main2Activity.this.finish();
                                    }
                                }
                            });
                        }
                    };
                    // The first check runs at once and then every 1500 ms. A new Timer is built on
                    // each resume because onPause cancels the old one, and a cancelled Timer
                    // cannot be reused.
                    timer.scheduleAtFixedRate(timerTask, 0, 1500);
                } else if (host.equals("main")) {
                    String userId = uri.getQueryParameter("userId");
                    String name = uri.getQueryParameter("name");
                    String token = uri.getQueryParameter("token");
                    // Credentials are applied only when all three query parameters are present.
                    // Either way the user is sent to MainActivity and this screen closes.
                    if (userId != null && name != null && token != null) {
                        session.setUser(userId, name, token, false);
                        MainActivity.saveSession(this, userId, name, token);
                    }
                    startActivity(new Intent(this, MainActivity.class));
                    finish();
                }
            }
        }
    }

    @Override protected void onPause() {
        if (timer != null) timer.cancel();
        super.onPause();
    }

    @Override protected void onStart() {
        super.onStart();
        session = Account.getInstance();
        // init runs before the listener is added, on every start of the activity.
        session.init(this);
        session.addListener(this);
    }

    @Override protected void onStop() {
        session.removeListener(this);
        super.onStop();
    }

    @Override public void onConnected(Account session) { }
    @Override public void onDisconnected(Account session) { }
    @Override public void onUpdated(Account session) { }
    @Override public void onLoginSuccess(Account session) { }
    @Override public void onLoginError(Account session, String message) { }
    @Override public void onSync(Account session) { }
    @Override public void onMessage(Account session, String message) { }
    @Override public void onRefresh(Account session) { }
    @Override public void onSignupError(Account session, String code) { }
}
