/*
 * Gives list screens a spinner ProgressDialog made in onCreate and a notice helper that keeps at
 * most one notice open; subclasses must call super.onCreate before using progressDialog.
 */
package fm.wars.gomoku;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.os.Bundle;

/**
 * Base of the list screens: a progress dialog and one notice dialog at a time.
 */
public class ListBaseActivity extends ListActivity {
    protected ProgressDialog progressDialog;

    private AlertDialog notice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        progressDialog = new ProgressDialog(this, R.style.MyTheme);
        // Cancelable, so the user can leave a wait with the back key.
        progressDialog.setCancelable(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);
    }

    /** Shows a notice dialog, replacing any notice still shown; titleRes 0 means no title. */
    protected void showNotice(int messageRes, int titleRes) {
        // Any earlier notice is closed first, so notice refers only to the dialog shown now.
        dismissNotice();
        notice = UiHelper.showAlert(this, titleRes, getString(messageRes));
    }

    protected void dismissNotice() {
        if (notice != null) {
            notice.dismiss();
            notice = null;
        }
    }
}
