/*
 * Lets the user report an opponent from a game, choosing a reason in a spinner and adding
 * free-text detail; the opponent, game type and game id come from Intent extras. Each onStart
 * registers with the shared ReportService and requests the remaining report quota behind a
 * progress dialog, and onQuotaLoaded warns when none is left. onClickSubmit checks the detail,
 * asks for confirmation and sends the report. onReportSent then closes the dialog and shows the
 * outcome.
 */
package fm.wars.gomoku;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

public class ReportActivity extends BaseActivity2 implements ReportService.ReportListener {

    TextView opponentLabel;
    EditText detailEdit;
    TextView detailCountView;

    String opponentId;
    String opponentName;
    String gtype;
    String gameId;

    Spinner reasonSpinner;
    /**
     * reasonValues and reasonLabels are parallel arrays indexed by spinner position: the label is
     * shown and the value is sent.
     */
    String[] reasonValues;
    String[] reasonLabels;

    /**
     * Any non-null result, whatever its text, is shown as an error; null means the report was
     * accepted.
     */
    @Override
    public void onReportSent(String result) {
        progressDialog.dismiss();
        UiHelper.showAlert(this, R.string.app_name, result != null ? getString(R.string.report_error) : getString(R.string.report_received_ok));
    }

    /**
     * Only a zero or negative quota brings up the warning, and submitting is not blocked here.
     */
    @Override
    public void onQuotaLoaded(int quota) {
        progressDialog.dismiss();
        if (quota <= 0) {
            UiHelper.showAlert(this, R.string.app_name, getString(R.string.report_quota_zero));
        }
    }

    public void onClickSubmit(View v) {
        int pos = reasonSpinner.getSelectedItemPosition();
        Toast.makeText(this, reasonLabels[pos], Toast.LENGTH_SHORT).show();
        final String reasonValue = reasonValues[pos];
        // The etc and soft reasons need detail that is not blank after trimming, but the untrimmed
        // text is what gets sent.
        if (reasonValue.equals("etc") || reasonValue.equals("soft")) {
            if (detailEdit.getText().toString().trim().length() == 0) {
                UiHelper.showToast(this, R.string.report_need_detail);
                return;
            }
        }
        String confirmMsg = String.format(getString(R.string.report_confirm_format), opponentName, reasonLabels[pos]);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.app_name);
        builder.setMessage(confirmMsg);
        // The progress dialog and the send happen only after Yes; No just closes the dialog.
        builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int which) {
                progressDialog.show();

                ReportService.getInstance().sendReport(account.userId, account.token, opponentId, gtype, gameId, reasonValue, detailEdit.getText().toString());
            }
        });
        builder.setNegativeButton(R.string.No, new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.create().show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);

        Intent intent = getIntent();
        opponentId = intent.getStringExtra("opponentId");
        opponentName = intent.getStringExtra("opponentName");
        gtype = intent.getStringExtra("gtype");
        gameId = intent.getStringExtra("gameId");

        opponentLabel = findViewById(R.id.opponent_label);
        opponentLabel.setText(getString(R.string.reporting_format, opponentName));


        reasonSpinner = findViewById(R.id.reason_spinner);
        reasonValues = GameFormats.reportReasonKeys();
        reasonLabels = GameFormats.reportReasonLabels(this);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, reasonLabels);
        reasonSpinner.setAdapter(adapter);

        detailEdit = findViewById(R.id.detail_edit_view);
        detailCountView = findViewById(R.id.detail_count_view);
        detailEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Shows how many characters are left out of 140. The field is not capped here, so
                // 150 characters shows -10.
                int lettersLeft = 140 - s.length();
                detailCountView.setText(Integer.toString(lettersLeft));
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        progressDialog = new ProgressDialog(this, R.style.MyTheme);
        progressDialog.setCancelable(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);
    }

    /**
     * This runs on every start, so the quota is fetched again each time the screen becomes
     * visible. onStop removes the listener and dismisses the dialog, so replies no longer reach a
     * stopped screen.
     */
    @Override
    protected void onStart() {
        super.onStart();

        ReportService.getInstance().addListener(this);
        progressDialog.show();
        ReportService.getInstance().requestQuota(account.userId, account.token, gtype);
    }

    @Override
    protected void onStop() {
        ReportService.getInstance().removeListener(this);
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onStop();
    }
}
