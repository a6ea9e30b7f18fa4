/*
 * Runs the account screens end to end under Robolectric against the server set up by
 * ServerTestBase: sign-up and its name checks, login by transfer code, the web sign-in page with
 * its JavaScript bridge, deep links, and settings. All tests share the Account singleton, so each
 * one clears it with setUser("", "", "", false), and clears the "session" preferences too when a
 * login must start from nothing. Activities opened through open() are recorded so close() tears
 * them down after each test, and server answers are awaited before dialogs or toasts are read.
 */
package fm.wars.gomoku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

public class AccountTest extends ServerTestBase {
    private final Account account = Account.getInstance();

    private static String message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static SharedPreferences saved() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("session", Context.MODE_PRIVATE);
    }

    private final List<ActivityController<?>> opened = new ArrayList<>();

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    @After
    public void close() {
        for (ActivityController<?> c : opened) c.pause().stop().destroy();
    }

    /** Enters the name in the create form, confirms, and waits for the answer's dialog. */
    private static void signUp(LoginActivity login, String name) {
        ((EditText) login.findViewById(R.id.login_name)).setText(name);
        login.findViewById(R.id.button_create_account).performClick();
        // Clicking create with a name opens a confirmation dialog, and its positive button sends
        // the request.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        answer(confirm);
    }

    /** Waits for a dialog other than the given one and the progress dialog. */
    private static void answer(AlertDialog before) {
        // ProgressDialog is an AlertDialog, so the progress dialog shown during the request would
        // otherwise end the wait before the server answers.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != before
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
    }

    private void newUser(String name) {
        account.createAccount(name, "en");
        // Tests read password, userId and token right after this returns, so it waits for both
        // flags rather than only the login.
        await(() -> account.isLoggedIn() && account.isReady());
    }

    @Test
    public void createAccountAndStartAgain() {
        LoginActivity login = open(LoginActivity.class, null);
        login.findViewById(R.id.button_create_account).performClick();
        // An empty name is rejected without waiting for any answer, since the message is read
        // right after the click.
        assertEquals(string(R.string.blank), message());
        signUp(login, "alice");
        assertEquals(string(R.string.login_success), message());
        assertEquals("alice", saved().getString("name", null));
        login.onClickCreate(null);
        assertEquals(string(R.string.already_loggedin), message());

        String userId = account.userId;
        account.setUser("", "", "", false);
        // Clearing the in-memory user and calling init brings back the same userId from the saved
        // session.
        account.init(RuntimeEnvironment.getApplication()); // as MyApplication does when the app starts again
        assertEquals(userId, account.userId);
        account.setUser("", "", "", false);
        // Differing from the registered name only in letter case, the new name is rejected as
        // already used.
        signUp(login, "ALICE");
        assertEquals(string(R.string.error_already_used), message());
    }

    @Test
    public void nameErrorsAndWrongCode() {
        // Each row pairs a name with the message its sign-up must show, and the same login screen
        // is reused for every row.
        Object[][] cases = {{"a b", R.string.error_unsupported_character}, {"1234", R.string.error_not_readable},
                {"ab", R.string.error_too_short}, {"abcdefghijklm", R.string.error_too_long}};
        LoginActivity login = open(LoginActivity.class, null);
        for (Object[] c : cases) {
            signUp(login, (String) c[0]);
            assertEquals(string((Integer) c[1]), message());
        }
        login.onClickAlreadyHaveAccount(null);
        ((EditText) login.findViewById(R.id.transfer_code)).setText("nope");
        // The dialog from the last name check is remembered so that the wait ends only on the
        // answer to this login.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        login.onClickLogin(null);
        answer(before);
        assertEquals(string(R.string.login_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertFalse(account.isLoggedIn());
    }

    @Test
    public void loginWithTransferCode() {
        newUser("bob");
        // The transfer code a user types to log in elsewhere is the account's password.
        String code = account.password, userId = account.userId;
        account.setUser("", "", "", false);
        // commit() writes synchronously, so the login screen opened next finds no saved session.
        saved().edit().clear().commit();
        LoginActivity login = open(LoginActivity.class, null);
        login.onClickAlreadyHaveAccount(null);
        login.onClickLogin(null);
        // Pressing login with the code field still empty shows the blank message before any
        // request.
        assertEquals(string(R.string.blank), message());
        ((EditText) login.findViewById(R.id.transfer_code)).setText(code);
        login.onClickLogin(null);
        answer(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(string(R.string.login_success), message());
        assertEquals("bob", account.name);
        assertEquals(userId, saved().getString("userId", null));
    }

    @Test
    public void webSignIn() {
        newUser("carol");
        // The payload the web page passes to the bridge: the same user's id, name and token.
        String json = "{\"userId\":\"" + account.userId + "\",\"name\":\"carol\",\"token\":\"" + account.token + "\"}";
        String token = account.token;
        assertTrue(lastUrl(open(QuestAuth.class, null)).contains("token=" + token));
        account.setUser("", "", "", false);
        QuestAuth quest = open(QuestAuth.class, null);
        String url = lastUrl(quest);
        assertTrue(url.startsWith("https://") && url.contains("locale=en") && !url.contains("token"));
        WebView web = quest.findViewById(R.id.webview);
        QuestAuth.JsBridge bridge = (QuestAuth.JsBridge) shadowOf(web).getJavascriptInterface("webViewBridge");
        // Pages on another host or over plain http are ignored by the bridge; idling the main
        // looper runs any posted work, so a login would already show here.
        for (String page : new String[] {"http://other.example/", url.replace("https:", "http:")}) {
            web.loadUrl(page);
            bridge.authenticated(json);
            ShadowLooper.idleMainLooper();
            assertFalse(account.isLoggedIn());
        }
        // Only with the exact page loaded does the same payload log in, open MainActivity and save
        // the token.
        web.loadUrl(url);
        bridge.authenticated(json);
        await(() -> account.isLoggedIn());
        assertEquals(MainActivity.class.getName(), shadowOf(quest).getNextStartedActivity().getComponent().getClassName());
        assertEquals(token, saved().getString("token", null));
    }

    private static String lastUrl(QuestAuth quest) {
        return shadowOf((WebView) quest.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    @Test
    public void deepLinks() throws Exception {
        newUser("dave");
        String userId = account.userId, token = account.token;
        account.setUser("", "", "", false);
        saved().edit().clear().commit();
        // A main link carrying userId, name and token logs in without the login screen and
        // forwards to MainActivity.
        Main2Activity main = open(Main2Activity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("renju://main?userId=" + userId + "&name=dave&token=" + token)));
        assertEquals(MainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals(token, account.token);
        assertEquals(userId, saved().getString("userId", null));
        account.setUser("", "", "", false);
        // A game link with the in-memory user cleared still opens GameActivity with id g7, and the
        // session and its token come back as well.
        Main2Activity game = open(Main2Activity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("renju://game/g7")));
        await(() -> shadowOf(game).peekNextStartedActivity() != null);
        Intent open = shadowOf(game).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("g7", open.getStringExtra("id"));
        assertTrue(account.isReady());
        assertEquals(token, account.token);

        // Left while the session is not ready (its profile request gets no answer): the link opens nothing later.
        ActivityController<Main2Activity> left;
        // With a backlog of 1 and no accept() call, connections reach the socket but get no
        // answer, so the profile request made while it is open stays pending; the socket closes
        // only after the activity is paused and stopped.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            ServerClient.baseUrl = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + silent.getLocalPort();
            account.setUser(userId, "dave", token, false);
            left = Robolectric.buildActivity(Main2Activity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("renju://game/g7"))).setup();
            left.pause().stop();
        }
        await(account::isReady);
        // Two more seconds pass after the session is ready, so a late start of GameActivity would
        // be caught.
        long later = System.currentTimeMillis() + 2000;
        await(() -> System.currentTimeMillis() > later);
        assertNull(shadowOf(left.get()).getNextStartedActivity());
        left.destroy();
    }

    @Test
    public void settings() {
        newUser("erin");
        // This controller is not added to opened; it is destroyed by hand before the screen is
        // opened again.
        ActivityController<SetupActivity> controller = Robolectric.buildActivity(SetupActivity.class).setup();
        SetupActivity setup = controller.get();
        TextView pass = setup.findViewById(R.id.pass), letters = setup.findViewById(R.id.numLettersView);
        // The password field fills in asynchronously, so the test waits for any text before
        // comparing.
        await(() -> pass.getText().length() > 0);
        assertEquals(account.password, pass.getText().toString());
        assertEquals("200", letters.getText().toString());
        controller.pause().stop().restart().start().resume();
        CheckBox hideName = setup.findViewById(R.id.hide_opponent_name_checkbox);
        // Hiding names is refused while opponent stats are still shown: the box stays unchecked
        // and a toast explains why.
        hideName.performClick();
        assertFalse(hideName.isChecked());
        assertEquals(string(R.string.you_can_set_hidename_after_hidestats), ShadowToast.getTextOfLatestToast());
        // Order matters: the stats box comes before the name box, so this time the name click is
        // accepted.
        int[] boxes = {R.id.double_tap_go9, R.id.hide_opponent_stats_checkbox, R.id.hide_opponent_name_checkbox,
                R.id.hide_watching_checkbox};
        for (int id : boxes) setup.findViewById(id).performClick();
        setup.findViewById(R.id.radiobutton_go9_bot_no).performClick();
        ((EditText) setup.findViewById(R.id.profileEditText)).setText("hello");
        // Five letters typed leave 195 of the 200 shown for the empty profile.
        assertEquals("195", letters.getText().toString());
        setup.onClickUpdateProfile(null);
        await(() -> string(R.string.profile_updated).equals(ShadowToast.getTextOfLatestToast()));
        setup.onClickSendPassword(null);
        assertEquals(QuestAuth.class.getName(), shadowOf(setup).getNextStartedActivity().getComponent().getClassName());
        controller.pause().stop().destroy();

        // The local flags are reset and reloaded from the server, so the boxes checked below prove
        // that the server stored the update.
        account.hideStats = account.hideName = account.hideWatching = account.doubleTap = false;
        account.botPrefs[0] = 0;
        account.reload();
        await(account::isReady);
        SetupActivity again = open(SetupActivity.class, null);
        EditText profile = again.findViewById(R.id.profileEditText);
        await(() -> profile.getText().toString().equals("hello"));
        for (int id : boxes) assertTrue(((CheckBox) again.findViewById(id)).isChecked());
        assertEquals(R.id.radiobutton_go9_bot_no, ((RadioGroup) again.findViewById(R.id.bot_pref_select_go9)).getCheckedRadioButtonId());
    }
}
