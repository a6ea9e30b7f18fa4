/*
 * Sets up a private friend match from a passphrase and two time settings picked on seek bars from
 * fixed tables. onStart restores the phrase and bar positions from default SharedPreferences, and
 * startGame saves them and launches GameActivity with the game type, rule, phrase and time values.
 * The activity is an Account listener from onStart to onStop, but none of the callbacks act.
 */
package fm.wars.gomoku;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class FriendMatchSetting extends AppCompatActivity implements Account.SessionListener {

    Account lobbyClient;
    SharedPreferences prefs;
    EditText phraseInput;
    SeekBar mochiBar;
    SeekBar fischerBar;
    TextView mochiLabel;
    TextView fischerLabel;

    /**
     * Seek bar progress is an index into these tables, for example mochi index 10 gives 15.
     */
    static int[] mochiValues = new int[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 15, 20 };
    static int[] fischerValues = new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 };

    /**
     * Checks the rule and then the phrase; only when both pass are the settings saved and the game
     * started.
     */
    private void startGame(String gType, String rule)
    {
        String errors = validateRule(gType);
        if (errors.length() > 0)
        {
            UiHelper.showAlert(this, 0, errors);
        }
        else
        {
            if (!isPhraseValid())
            {
                showPhraseRequirements();
            }
            else
            {
                String phrase = phraseInput.getText().toString().trim();
                int advMochiValue = mochiBar.getProgress();
                int advFischerValue = fischerBar.getProgress();

                // save phrase and time settings
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                SharedPreferences.Editor edit = prefs.edit();
                edit.putString("phrase", phrase);
                // Indexes are saved rather than values, so onStart can restore the bar positions
                // directly.
                edit.putInt("advancedMochi", advMochiValue);
                edit.putInt("advancedFischer", advFischerValue);
                // commit writes synchronously, so the values are stored before GameActivity
                // starts.
                edit.commit();

                Intent i = new Intent(this, GameActivity.class);
                i.putExtra("gtype", gType);
                i.putExtra("rule", rule);
                i.putExtra("phrase", phrase);
                // Example: mochi index 11 sends 20*60 = 1200.
                i.putExtra("customTcb", mochiValues[advMochiValue] * 60);
                i.putExtra("customTci", fischerValues[advFischerValue]);
                startActivity(i);
            }
        }
    }

    private void showPhraseRequirements()
    {
        UiHelper.showMessage(this, R.string.phrase_requirements);
    }

    private boolean isPhraseValid()
    {
        String phrase = phraseInput.getText().toString().trim();
        // After trimming, the phrase must be 2 to 8 ASCII letters or digits: "ab12" passes, while
        // "a" and "ab-c" fail.
        return phrase.matches("[0-9a-zA-Z]+") && 2 <= phrase.length() && phrase.length() <= 8;
    }

    private String validateRule(String gType)
    {
        String found = "";

        return found;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friend_match_setting);

        phraseInput = findViewById(R.id.phrase_input);
        mochiBar = findViewById(R.id.mochi_bar);
        fischerBar = findViewById(R.id.fischer_bar);
        mochiLabel = findViewById(R.id.mochi_label);
        fischerLabel = findViewById(R.id.fischer_label);

        Intent intent = getIntent();
        String phrase = intent.getStringExtra("phrase");
        // onStart runs after this and replaces the text with the saved phrase.
        phraseInput.setText(phrase);

        // A maximum of length-1 keeps every progress value a valid index.
        mochiBar.setMax(mochiValues.length -1);
        mochiBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                mochiLabel.setText(String.format(getString(R.string.mochi_format), mochiValues[i]));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        fischerBar.setMax(fischerValues.length - 1);
        fischerBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                fischerLabel.setText(String.format(getString(R.string.fischer_format), fischerValues[i]));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();

        this.lobbyClient = Account.getInstance();
        lobbyClient.addListener(this);

        // restore UI fields
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String phrase = prefs.getString("phrase", "");
        phraseInput.setText(phrase);

        // Defaults to index 10, and clamping maps any out-of-range stored index to the nearest
        // end.
        int mochiIndex = prefs.getInt("advancedMochi", 10);
        int fischerIndex = prefs.getInt("advancedFischer", 0);
        mochiIndex = Math.min(mochiValues.length - 1, Math.max(0, mochiIndex));
        fischerIndex = Math.min(fischerValues.length - 1, Math.max(0, fischerIndex));

        mochiBar.setProgress(mochiIndex);
        fischerBar.setProgress(fischerIndex);
        // Labels are set directly because setProgress does not call onProgressChanged when the
        // value is unchanged.
        mochiLabel.setText(String.format(getString(R.string.mochi_format), mochiValues[mochiIndex]));
        fischerLabel.setText(String.format(getString(R.string.fischer_format), fischerValues[fischerIndex]));
    }

    @Override
    protected void onStop() {
        // lobbyClient is assigned in onStart, which always runs before onStop.
        lobbyClient.removeListener(this);
        super.onStop();
    }

    @Override
    public void onDisconnected(Account lobbyClient) {

    }

    @Override
    public void onMessage(Account lobbyClient, String message)
    {
    }

    @Override
    public void onStatus(Account lobbyClient, String message)
    {
    }

    @Override
    public void onError(Account lobbyClient, String message)
    {
    }

    @Override
    public void onLogin(Account lobbyClient)
    {
    }

    @Override
    public void onReady(Account lobbyClient)
    {
    }


    @Override
    public void onClosed(Account lobbyClient)
    {
    }

    @Override
    public void onUpdate(Account lobbyClient)
    {
    }

    @Override
    public void onConnected(Account lobbyClient)
    {
    }

    //==============================
    // GUI events
    //==============================

    public void onClickHelp(View view)
    {
        UiHelper.showMessage(this, R.string.about_friend_match_advanced_settings);
    }

    public void onClickPlay(View view)
    {
        String gtype = "renju";
        // tarannikov_button selects rule "TANAKOV" and any other button an empty rule; the game
        // type is always "renju".
        String rule = view.getId() == R.id.tarannikov_button ? "TANAKOV" : "";

        // saves current game type
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("gtype", gtype);
        edit.commit();

        // start game
        startGame(gtype, rule);
    }

}
