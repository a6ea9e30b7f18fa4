/*
 * Shows the start screen with the current user's name and opens each top-level screen from a click
 * handler bound to a view. Handlers for game screens pass gtype "renju" as an extra. My page needs
 * a login and passes the user's id and token; without one it opens the login screen. Static
 * helpers save the login to preferences and give the screen width in dp.
 */
package fm.wars.gomoku;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The start screen: shows the user whose login MyApplication restored and leads to every top-level screen.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Name of the private SharedPreferences file that holds userId, name and token.
     */
    static final String SESSION_PREFS = "session";

    /** Saves the login that Account.init restores on the next start. */
    static void saveSession(Context context, String userId, String name, String token) {
        SharedPreferences.Editor edit = context.getSharedPreferences(SESSION_PREFS, Context.MODE_PRIVATE).edit();
        edit.putString("userId", userId);
        edit.putString("name", name);
        edit.putString("token", token);
        // apply writes the values to disk in the background; reads through the same
        // SharedPreferences see them at once.
        edit.apply();
    }

    /** The display width in dp. */
    static float getDisplayWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Pixels divided by density, e.g. 1080 px at density 3.0 gives 360 dp.
        return metrics.widthPixels / metrics.density;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read in onResume, not onCreate, so a login or logout made on another screen shows when
        // the user comes back.
        Account account = Account.getInstance();
        TextView userView = findViewById(R.id.main_user);
        userView.setText(account.isLoggedIn() ? account.name : getString(R.string.not_logged_in));
    }

    public void onClickPlay(View view) {
        Intent intent = new Intent(this, GameActivity.class);
        // The extra "gtype" picks the game type; "renju" is the only type in GameFormats.gtypes.
        intent.putExtra("gtype", "renju");
        startActivity(intent);
    }

    public void onClickFriendMatch(View view) {
        startActivity(new Intent(this, FriendMatchSetting.class));
    }

    public void onClickGamesList(View view) {
        Intent intent = new Intent(this, GamesListActivity.class);
        intent.putExtra("gtype", "renju");
        startActivity(intent);
    }

    public void onClickRanking(View view) {
        Intent intent = new Intent(this, RankingActivity.class);
        intent.putExtra("gtype", "renju");
        startActivity(intent);
    }

    public void onClickSearch(View view) {
        startActivity(new Intent(this, SearchActivity.class));
    }

    /** Without a login the login screen opens instead. */
    public void onClickMyPage(View view) {
        Account account = Account.getInstance();
        if (!account.isLoggedIn()) {
            // Goes to the login screen, since the user's page needs the id and token of a login.
            onClickLogin(view);
            return;
        }
        Intent intent = new Intent(this, UserActivity.class);
        intent.putExtra("gtype", "renju");
        intent.putExtra("id", account.userId);
        intent.putExtra("token", account.token);
        startActivity(intent);
    }

    public void onClickStudy(View view) {
        startActivity(new Intent(this, StudyMenuActivity.class));
    }

    public void onClickForum(View view) {
        startActivity(new Intent(this, ForumActivity.class));
    }

    public void onClickMailbox(View view) {
        startActivity(new Intent(this, MailboxActivity.class));
    }

    public void onClickShop(View view) {
        startActivity(new Intent(this, ShopActivity.class));
    }

    public void onClickSettings(View view) {
        startActivity(new Intent(this, SetupActivity.class));
    }

    public void onClickLogin(View view) {
        startActivity(new Intent(this, LoginActivity.class));
    }
}
