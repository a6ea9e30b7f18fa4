/*
 * Drives account entry: the screen starts on the create-account form and can swap to the login
 * form, checks the input, passes the name or transfer code to the shared Account session, and
 * shows a spinner until a session callback arrives. The activity registers as the session's
 * listener in onStart and unregisters in onStop, so every click handler assumes onStart has
 * already set session. Error callbacks show an alert and hide the spinner. Login success saves the
 * credentials, logs an analytics event and finishes the activity once the user confirms.
 */
package fm.wars.gomoku;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class LoginActivity extends BaseActivity2 implements Account.SessionListener {
    private Account session;
    private ProgressDialog progressDialog;
    private Button createAccountButton;
    /**
     * Each form's setContentView replaces the views, so this is re-bound to whichever form was
     * shown last.
     */
    EditText nameInput;

    private void showLoginForm() {
        setContentView(R.layout.login_login);
        nameInput = (EditText) findViewById(R.id.login_name);
    }

    private void showCreateForm() {
        setContentView(R.layout.activity_login);
        // This button is only assigned here, so the progress helpers skip it until a create form
        // has been shown.
        createAccountButton = (Button) findViewById(R.id.button_create_account);
        nameInput = (EditText) findViewById(R.id.login_name);
    }

    /**
     * Returns a string resource id to show, or 0 when the name is usable. Callers pass an already
     * trimmed, non-null name, so "  " becomes "" and yields R.string.blank.
     */
    static int getBlankNameError(String name) {
        if (name.equals(""))
            return R.string.blank;
        return 0;
    }

    private void showProgress() {
        if (createAccountButton != null)
            createAccountButton.setEnabled(false);
        // The dialog is built lazily and hideProgress nulls it, so each request after a hide gets
        // a fresh dialog instead of a dismissed one.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this, R.style.MyTheme);
            progressDialog.setCancelable(true);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(true);
        }
        progressDialog.show();
    }

    private void hideProgress() {
        if (createAccountButton != null)
            createAccountButton.setEnabled(true);
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Maps a signup error code from the session to a localized message. Any code not listed, e.g.
     * "FOO", falls through to error_format with the raw code filled in. errorCode must be
     * non-null.
     */
    String getSignupErrorMessage(String errorCode) {
        if (errorCode.equals("ALREADY USED"))
            return getString(R.string.error_already_used);
        else if (errorCode.equals("UNSUPPORTED CHARACTER"))
            return getString(R.string.error_unsupported_character);
        else if (errorCode.equals("NOT READABLE"))
            return getString(R.string.error_not_readable);
        else if (errorCode.equals("TOO SHORT"))
            return getString(R.string.error_too_short);
        else if (errorCode.equals("TOO LONG"))
            return getString(R.string.error_too_long);
        else
            return getString(R.string.error_format, errorCode);
    }

    @Override
    public void onLoginError(Account session, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.login_error);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog alert = builder.create();
        alert.show();

        // Hiding the spinner last re-enables the create button, so the user can retry after
        // dismissing the alert.
        hideProgress();
    }

    @Override
    public void onSignupError(Account session, String code) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.signup_error);
        builder.setMessage(getSignupErrorMessage(code));
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog alert = builder.create();
        alert.show();

        hideProgress();
    }

    public void onClickAlreadyHaveAccount(View view) {
        showLoginForm();
    }

    public void onClickConnect(View view) {
        Intent intent = new Intent(this, QuestAuth.class);
        startActivity(intent);
    }

    public void onClickCreate(View view) {
        if (session.isLoggedIn()) {
            UiHelper.showMessage(this, R.string.already_loggedin);
            return;
        }
        final String name = nameInput.getText().toString().trim();
        int error = getBlankNameError(name);
        if (error != 0) {
            UiHelper.showMessage(this, error);
            return;
        }
        // Nothing is sent until the user confirms the name in this dialog; Cancel only dismisses
        // it.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.create_account_confirm_title);
        builder.setMessage(getString(R.string.create_account_with_name_format, name));
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int i) {
                // The request carries the locale string from resources. The spinner shown next
                // stays up until a session callback or onStop calls hideProgress.
                session.createAccount(name, getString(R.string.locale));
                showProgress();
            }
        });
        builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int i) {
            }
        });
        builder.create();
        builder.show();
    }

    public void onClickDontHaveAccount(View view) {
        showCreateForm();
    }

    public void onClickForgotPassword(View view) {
        UiHelper.showMessage(this, R.string.please_contact_mindwalk);
    }

    public void onClickLogin(View view) {
        // The transfer code field is looked up on each click rather than cached, so it is read
        // from whatever layout is current.
        String code = ((EditText) findViewById(R.id.transfer_code)).getText().toString().trim();
        if (code.equals(""))
            UiHelper.showMessage(this, R.string.blank);
        else {
            session.loginWithCode(code);
            showProgress();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showCreateForm();
    }

    @Override
    protected void onStart() {
        super.onStart();
        session = Account.getInstance();
        // This pairs with removeListener in onStop, so callbacks only reach this activity while it
        // is started.
        session.addListener(this);
    }

    @Override
    protected void onStop() {
        session.removeListener(this);
        // Dismissing here keeps the spinner from outliving the visible activity.
        hideProgress();
        super.onStop();
    }

    @Override
    public void onLoginSuccess(Account session) {
        MainActivity.saveSession(this, session.userId, session.name, session.token);
        Analytics.logEvent("login", null);

        // This is captured because, inside the click listener, this refers to the anonymous
        // listener and not the activity.
        final LoginActivity activity = this;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Login");
        builder.setMessage(R.string.login_success);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                activity.finish();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();

        hideProgress();
    }

    /**
     * The remaining session events do not affect this screen and are ignored.
     */
    @Override public void onConnected(Account session) { }
    @Override public void onDisconnected(Account session) { }
    @Override public void onUpdated(Account session) { }
    @Override public void onSync(Account session) { }
    @Override public void onMessage(Account session, String message) { }
    @Override public void onRefresh(Account session) { }
}
