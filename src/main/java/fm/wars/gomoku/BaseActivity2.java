/*
 * Gives its subclasses the shared Account instance, a spinner progress dialog and the default
 * shared preferences, all set up in onCreate, plus handlers for an invalid user and a failed load.
 * The status-message pair keeps at most one toast from this screen on view at a time: a new
 * message cancels the one before it.
 */
package fm.wars.gomoku;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the screens that talk to the server: the account, a progress dialog, the default
 * preferences, and the common reactions to server answers.
 */
public class BaseActivity2 extends AppCompatActivity {
    protected Account account = Account.getInstance();
    protected ProgressDialog progressDialog;
    protected SharedPreferences prefs;

    private Toast statusToast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application context's default preferences, shared by every screen.
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Created here; this class never shows it.
        progressDialog = new ProgressDialog(this, R.style.MyTheme);
        progressDialog.setCancelable(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);
    }

    /** The server does not accept the user: say so and open the login screen. */
    protected void handleInvalidUser() {
        UiHelper.showToast(this, R.string.invalid_user);
        // The current screen is left open underneath the login screen.
        startActivity(new Intent(this, LoginActivity.class));
    }

    /** The solving server sent "user". */
    protected void onUserCommand() {
        handleInvalidUser();
    }

    /** The screen's data could not be loaded: say so and close the screen. */
    protected void handleLoadError() {
        UiHelper.showToast(this, R.string.load_error);
        finish();
    }

    /** Shows a status message as a toast; duration is Toast.LENGTH_SHORT (0) or LENGTH_LONG. */
    protected void showStatusMessage(int messageRes, int duration) {
        // Cancels any earlier message first, so messages do not queue up one after another.
        clearPendingTasks();
        statusToast = Toast.makeText(this, messageRes, duration);
        statusToast.show();
    }

    /** Withdraws the status message that is still showing. */
    protected void clearPendingTasks() {
        if (statusToast != null) {
            statusToast.cancel();
            statusToast = null;
        }
    }
}
