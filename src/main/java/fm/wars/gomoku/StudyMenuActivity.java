/*
 * A menu screen whose click handlers take the View form the layout's onClick attribute uses. They
 * open practice, timed solving, or the signed-in user's renju solving history.
 */
package fm.wars.gomoku;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * Leads to practice problems, timed solving and the solving history.
 */
public class StudyMenuActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_study_menu);
    }

    public void onClickPractice(View view) {
        startActivity(new Intent(this, PracticeActivity.class));
    }

    public void onClickSolving(View view) {
        startActivity(new Intent(this, SolvingActivity.class));
    }

    public void onClickHistory(View view) {
        Intent intent = new Intent(this, SolvingHistoryActivity.class);
        // The history screen gets the account's user id and the game type renju as the extras "id"
        // and "gtype".
        intent.putExtra("id", Account.getInstance().userId);
        intent.putExtra("gtype", "renju");
        startActivity(intent);
    }
}
