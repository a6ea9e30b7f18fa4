/*
 * Holds the logged-in user and their settings in one shared instance, and talks to the game server
 * for signup, login and profile data. init restores a saved login. setUser stores the credentials
 * and calls reload, which posts a profile request; its answer is copied into the public fields by
 * readProfile before listeners hear onProfileLoaded or onProfileUpdated. The loading flag is set
 * for that round trip, so isReady stays false until an answer or an error arrives. The setting
 * setters change a field at once and post the new value without waiting. init must run before any
 * method that reads shared preferences, since those use the stored context.
 */
package fm.wars.gomoku;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

// The logged-in user, the session with the game server and the user's settings.
public class Account {
    /**
     * Callbacks for session events; every method has an empty default, so a listener overrides
     * only the ones it needs.
     */
    public interface SessionListener {
        default void onConnected(Account account) { }
        default void onDisconnected(Account account) { }
        default void onMessage(Account account, String message) { }
        default void onStatus(Account account, String message) { }
        default void onError(Account account, String message) { }
        default void onLogin(Account account) { }
        default void onReady(Account account) { }
        default void onClosed(Account account) { }
        default void onUpdate(Account account) { }
        default void onUpdated(Account account) { }
        default void onSync(Account account) { }
        default void onRefresh(Account account) { }
        default void onLoginSuccess(Account account) { }
        default void onLoginError(Account account, String message) { }
        default void onSignupError(Account account, String code) { }
        default void onLoggedIn(Account account) { }
        default void onStatsUpdated(Account account) { }
        default void onRequestFailed(Account account, String message) { }
        default void onLoginFailed(Account account, String message) { }
        default void onSettingsSaved(Account account) { }
        default void onLoggedOut(Account account) { }
        default void onProfileLoaded(Account account) { }
        default void onProfileUpdated(Account account) { }
    }

    private static final Account instance = new Account();
    private static final String SEARCH_HISTORY = "searchHistory";

    public String userId = "";
    public String name = "";
    public String token = "";
    public String gtype = "renju";
    public boolean hideStats;
    public boolean hideName;
    public boolean hideWatching;
    public boolean doubleTap;
    /**
     * Cleared by setUser and set from the profile answer; AdHelper shows ads while it is false.
     */
    public boolean ownsBasic;
    /**
     * Only index 0 is read or written in this class; it holds the profile's botPref.
     */
    public int[] botPrefs = {0};
    public String password = "";
    public String profile = "";
    private Context context;
    /**
     * True from reload until the profile request answers or fails.
     */
    private boolean loading;
    /**
     * Linked set: no duplicates, and listeners are called in the order they were added.
     */
    private final Set<SessionListener> listeners = new LinkedHashSet<>();

    public static Account getInstance() {
        return instance;
    }

    /** Takes the app's context and restores the login that MainActivity.saveSession saved. */
    public void init(Context context) {
        // Keeps the application context rather than the caller's, so the shared instance does not
        // hold on to an activity.
        this.context = context.getApplicationContext();
        SharedPreferences saved = context.getSharedPreferences(MainActivity.SESSION_PREFS, Context.MODE_PRIVATE);
        String savedId = saved.getString("userId", null);
        // Restores only when no user is set yet and an id was saved; notify is false, so no
        // onLoginSuccess fires. A missing saved token leaves isLoggedIn false, so no profile
        // request is made.
        if (!isLoggedIn() && savedId != null) {
            setUser(savedId, saved.getString("name", null), saved.getString("token", null), false);
        }
    }

    public void addListener(SessionListener listener) {
        listeners.add(listener);
    }

    public void removeListener(SessionListener listener) {
        listeners.remove(listener);
    }

    private List<SessionListener> listeners() {
        // Dispatch iterates over this copy, so a listener may add or remove listeners from inside
        // a callback without disturbing the loop.
        return new ArrayList<>(listeners);
    }

    public boolean isLoggedIn() {
        return userId != null && !userId.isEmpty() && token != null && !token.isEmpty();
    }

    /** Ready once the app has a context to work in and a logged-in user's settings have been read. */
    public boolean isReady() {
        return context != null && !loading;
    }

    public void setGtype(String gtype) {
        this.gtype = gtype;
    }

    public void setUser(String userId, String name, String token, boolean notify) {
        this.userId = userId;
        this.name = name;
        this.token = token;
        // Reset so that ads stay on until the new user's profile says otherwise; reload then
        // starts that profile request.
        ownsBasic = false;
        reload();
        if (notify) {
            for (SessionListener l : listeners()) l.onLoginSuccess(this);
        }
    }

    /** The user's id and token, to start a request's parameters. */
    public Map<String, Object> credentials() {
        // A new map on every call, so callers may add their own keys to it.
        Map<String, Object> params = new HashMap<>();
        params.put("userId", userId);
        params.put("token", token);
        return params;
    }

    public void createAccount(String name, String locale) {
        Map<String, Object> params = new HashMap<>();
        params.put("name", name);
        params.put("locale", locale);
        ServerClient.post("/api/account/signup", params, new ServerClient.Callback() {
            public void onResult(JsonObject r) {
                loggedIn(r);
            }
            public void onError(String error) {
                for (SessionListener l : listeners()) l.onSignupError(Account.this, error);
            }
        });
    }

    public void loginWithCode(String transferCode) {
        Map<String, Object> params = new HashMap<>();
        params.put("code", transferCode);
        ServerClient.post("/api/account/login", params, new ServerClient.Callback() {
            public void onResult(JsonObject r) {
                loggedIn(r);
            }
            public void onError(String error) {
                for (SessionListener l : listeners()) l.onLoginError(Account.this, error);
            }
        });
    }

    /**
     * Takes the credentials from a signup or login answer, stores them (which also starts the
     * profile load) and then reports onLoginSuccess.
     */
    private void loggedIn(JsonObject r) {
        setUser(r.get("userId").getAsString(), r.get("name").getAsString(), r.get("token").getAsString(), false);
        for (SessionListener l : listeners()) l.onLoginSuccess(this);
    }

    /** Reads the settings and profile of the logged-in user again from the server. */
    public void reload() {
        if (isLoggedIn()) {
            // Set before the request is posted, so isReady is false until the callback clears it.
            loading = true;
            loadProfile();
        }
    }

    public void loadProfile() {
        request("/api/account/profile", credentials(), false);
    }

    public void updateProfile(String text) {
        Map<String, Object> params = credentials();
        params.put("profile", text);
        request("/api/account/update", params, true);
    }

    private void request(String path, Map<String, Object> params, final boolean update) {
        ServerClient.post(path, params, new ServerClient.Callback() {
            public void onResult(JsonObject r) {
                loading = false;
                readProfile(r);
                for (SessionListener l : listeners()) {
                    // readProfile has already run, so listeners see the new values; update
                    // distinguishes an edit of the profile from a plain load.
                    if (update) l.onProfileUpdated(Account.this);
                    else l.onProfileLoaded(Account.this);
                }
            }
            public void onError(String error) {
                // Cleared on failure too; otherwise isReady would stay false after a failed load.
                loading = false;
                for (SessionListener l : listeners()) l.onRequestFailed(Account.this, error);
            }
        });
    }

    private void readProfile(JsonObject r) {
        botPrefs[0] = r.get("botPref").getAsInt();
        doubleTap = r.get("doubleTap").getAsBoolean();
        hideStats = r.get("hideStats").getAsBoolean();
        hideName = r.get("hideName").getAsBoolean();
        hideWatching = r.get("hideWatching").getAsBoolean();
        ownsBasic = r.get("ownsBasic").getAsBoolean();
        password = r.get("code").getAsString();
        profile = r.get("profile").getAsString();
    }

    private void saveSetting(String key, Object value) {
        Map<String, Object> params = credentials();
        params.put(key, value);
        // Passes no callback, so nothing here learns whether the server took the change; the
        // caller has already set the field.
        ServerClient.post("/api/account/update", params, null);
    }

    public boolean isDoubleTap(String gtype) {
        return doubleTap;
    }

    public void setDoubleTap(String gtype, boolean on) {
        doubleTap = on;
        saveSetting("doubleTap", on);
    }

    public void setBotPreference(String gtype, int pref) {
        botPrefs[0] = pref;
        saveSetting("botPref", pref);
    }

    public void setHideOpponentStats(boolean hide) {
        hideStats = hide;
        saveSetting("hideStats", hide);
    }

    public void setHideOpponentName(boolean hide) {
        hideName = hide;
        saveSetting("hideName", hide);
    }

    public void setHideWatchers(boolean hide) {
        hideWatching = hide;
        saveSetting("hideWatching", hide);
    }

    /** True once the user has answered the rate-the-app prompt for good. */
    public boolean isAppRaterDone() {
        return context.getSharedPreferences("apprater", Context.MODE_PRIVATE).getBoolean("dontshowagain", false);
    }

    private SharedPreferences prefs() {
        // Uses the context from init, as isAppRaterDone does, so init must have run first.
        return context.getSharedPreferences("account", Context.MODE_PRIVATE);
    }

    public List<String> getSearchHistory() {
        String saved = prefs().getString(SEARCH_HISTORY, "");
        // Entries are stored joined by newlines, most recent first. When nothing is saved this
        // returns null, not an empty list; otherwise it returns a list the caller may change.
        return saved.isEmpty() ? null : new ArrayList<>(Arrays.asList(saved.split("\n")));
    }

    public void addSearchHistory(String name) {
        List<String> history = getSearchHistory();
        if (history == null) history = new ArrayList<>();
        // Removing first keeps names unique: with history b, a, c, adding a gives a, b, c.
        history.remove(name);
        history.add(0, name);
        // apply writes the preferences in the background.
        prefs().edit().putString(SEARCH_HISTORY, String.join("\n", history)).apply();
    }
}
