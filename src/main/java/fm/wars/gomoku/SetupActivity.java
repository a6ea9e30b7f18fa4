/*
 * Settings screen backed by the shared Account. onCreate registers as a session listener, requests
 * the profile and shows a progress dialog until onProfileLoaded fills in the bot preference,
 * password and profile text. The checkbox and radio handlers write each change straight to
 * Account, and hide-name is allowed only while hide-stats is on. onStop dismisses the dialog,
 * unregisters and nulls userProfile; onStart then re-registers and reloads the checkboxes from
 * Account. The personalised-ads controls are shown only when the consent SDK reports an EEA or
 * unknown location.
 */
package fm.wars.gomoku;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.ads.consent.ConsentInformation;

public class SetupActivity extends BaseActivity2 implements Account.SessionListener, AdConsentManager.AdConsentListener {

    private RadioGroup botPrefGroup;

    private TextView passwordView;
    private CheckBox doubleTapCheckBox;
    private CheckBox hideStatsCheckBox;
    private CheckBox hideNameCheckBox;
    private CheckBox hideWatchingCheckBox;
    private EditText profileEditText;
    private TextView letterCountView;
    private ProgressDialog progressDialog;

    private Account userProfile;

    /**
     * The field is nulled after dismissing, so later calls do nothing. The dialog is created only
     * in onCreate, so after onStop it is not shown again on this instance.
     */
    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }

    /**
     * Only the profile load and profile update callbacks act on this screen; the other session
     * events are ignored.
     */
    @Override
    public void onLoggedIn(Account acct) {
    }

    @Override
    public void onStatsUpdated(Account acct) {
    }
    @Override
    public void onRequestFailed(Account acct, String msg) {}
    @Override
    public void onLoginFailed(Account acct, String msg) {}
    @Override
    public void onSettingsSaved(Account acct) {}
    @Override
    public void onMessage(Account acct, String msg) {}
    @Override
    public void onLoggedOut(Account acct) {}

    /**
     * botPrefs[0] values 1, 0 and -2 select the like, default and no buttons, the same values
     * onClickBotPref writes; any other value leaves the group as it is. A null or empty profile
     * leaves the edit text alone and shows 200 left, while a 50-character profile shows 150.
     */
    @Override
    public void onProfileLoaded(Account acct) {
        dismissProgress();
        if (acct.botPrefs[0] == 1) {
            botPrefGroup.check(R.id.radiobutton_go9_bot_like);
        } else if (acct.botPrefs[0] == 0) {
            botPrefGroup.check(R.id.radiobutton_go9_bot_default);
        } else if (acct.botPrefs[0] == -2) {
            botPrefGroup.check(R.id.radiobutton_go9_bot_no);
        }
        passwordView.setText(acct.password);

        int lettersLeft = 200;
        if (acct.profile != null && acct.profile.length() > 0) {
            lettersLeft = 200 - acct.profile.length();
            profileEditText.setText(acct.profile);
        }
        letterCountView.setText("" + lettersLeft);
    }

    @Override
    public void onProfileUpdated(Account acct) {
        dismissProgress();
        UiHelper.showToast(this, R.string.profile_updated);
    }

    @Override
    public void onConsentFinished() {

    }

    /**
     * Acts only when the clicked button is checked, writing -2, 1 or 0 for renju; onProfileLoaded
     * reads these values back.
     */
    public void onClickBotPref(View v) {
        boolean checked = ((RadioButton) v).isChecked();

        switch(v.getId()) {
            case R.id.radiobutton_go9_bot_no:
                if (checked) {
                    userProfile.setBotPreference("renju", -2);
                }
                break;
            case R.id.radiobutton_go9_bot_like:
                if (checked) {
                    userProfile.setBotPreference("renju", 1);
                }
                break;
            case R.id.radiobutton_go9_bot_default:
                if (checked) {
                    userProfile.setBotPreference("renju", 0);
                }
                break;
        }
    }

    /**
     * Only the double_tap_go9 box maps to a game type, renju; any other view id leaves gtype null
     * and changes nothing.
     */
    public void onClickDoubleTapCheckbox(View v) {
        boolean checked = ((CheckBox) v).isChecked();
        String gtype = null;

        switch(v.getId()) {
            case R.id.double_tap_go9:
                gtype = "renju";
                break;
        }

        if (gtype != null) {
            userProfile.setDoubleTap(gtype, checked);
        }
    }

    /**
     * Hide-name can be turned on only while hide-stats is on. Otherwise the box is unchecked again
     * and a toast explains why. Turning it off is always saved.
     */
    public void onClickHideOpponentName(View v) {
        boolean checked = ((CheckBox) v).isChecked();
        if (checked && !userProfile.hideStats) {
            ((CheckBox)v).setChecked(false);
            UiHelper.showToast(this, R.string.you_can_set_hidename_after_hidestats);
            return;
        }
        userProfile.setHideOpponentName(checked);
    }

    /**
     * Turning stats hiding off also clears hide-name, both on screen and in Account, so this
     * screen never leaves hide-name on without hide-stats.
     */
    public void onClickHideOpponentStats(View v) {
        boolean checked = ((CheckBox) v).isChecked();

        userProfile.setHideOpponentStats(checked);
        if (!userProfile.hideStats && userProfile.hideName) {
            hideNameCheckBox.setChecked(false);
            userProfile.setHideOpponentName(false);
        }
    }

    public void onClickHideWatchers(View v) {
        boolean checked = ((CheckBox) v).isChecked();
        userProfile.setHideWatchers(checked);
    }

    public void onClickSendPassword(View v) {
        Intent intent = new Intent(this, QuestAuth.class);
        startActivity(intent);
    }

    public void onClickSetPersonalized(View v) {
        AdConsentManager.getInstance().requestConsent(this, this);
    }

    /**
     * Text longer than 200 characters after trimming is dropped without feedback. Success is
     * reported later through onProfileUpdated.
     */
    public void onClickUpdateProfile(View v) {
        String text = profileEditText.getText().toString().trim();

        if (text.length() > 200) {
            return;
        }
        userProfile.updateProfile(text);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_setup);

        // The listener is added before loadProfile so onProfileLoaded reaches this screen.
        userProfile = Account.getInstance();
        userProfile.init(this);
        userProfile.addListener(this);
        userProfile.loadProfile();

        progressDialog = new ProgressDialog(this, R.style.MyTheme);
        progressDialog.setCancelable(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);
        progressDialog.show();

        doubleTapCheckBox = findViewById(R.id.double_tap_go9);
        botPrefGroup = findViewById(R.id.bot_pref_select_go9);
        passwordView = findViewById(R.id.pass);
        hideStatsCheckBox = findViewById(R.id.hide_opponent_stats_checkbox);
        hideNameCheckBox = findViewById(R.id.hide_opponent_name_checkbox);
        hideWatchingCheckBox = findViewById(R.id.hide_watching_checkbox);
        letterCountView = findViewById(R.id.numLettersView);
        profileEditText = findViewById(R.id.profileEditText);
        // Counts down from 200 using the untrimmed length, so it can go negative.
        // onClickUpdateProfile still saves the text if trimming brings it to 200 or fewer.
        profileEditText.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                int n = s.length();
                letterCountView.setText(Integer.toString(200 - n));
            }
            public void afterTextChanged(Editable s) {
            }
            public void beforeTextChanged(CharSequence s,  int start, int count, int after) {
            }
        });

        // Outside that case the label and button keep the visibility the layout gives them.
        ConsentInformation consentInformation = ConsentInformation.getInstance(this);
        if (consentInformation.isRequestLocationInEeaOrUnknown()) {
            TextView tv = findViewById(R.id.set_personalized_label);
            Button btn = findViewById(R.id.set_personalized_button);
            tv.setVisibility(View.VISIBLE);
            btn.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // userProfile is null only after onStop, so the listener is added once for each visible
        // period. The checkboxes are read from Account on every start.
        if (userProfile == null) {
            userProfile = Account.getInstance();
            userProfile.addListener(this);
        }
        hideStatsCheckBox.setChecked(userProfile.hideStats);
        hideNameCheckBox.setChecked(userProfile.hideName);
        hideWatchingCheckBox.setChecked(userProfile.hideWatching);
        doubleTapCheckBox.setChecked(userProfile.isDoubleTap("renju"));
    }

    @Override
    protected void onStop() {
        dismissProgress();
        userProfile.removeListener(this);
        userProfile = null;
        super.onStop();
    }
}
