/*
 * Displays the current tournament screen from its layout resource and holds no logic of its own.
 */
package fm.wars.gomoku;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class CurrentTournActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_current_tourn);
    }
}
