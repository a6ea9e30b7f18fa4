/*
 * Shows the loaded user's ratings in other game types as a plain list with one row per record. It
 * reads the info KakoiLoader already holds and makes no request of its own.
 */
package fm.wars.gomoku;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Lists the loaded user's ratings in the other game types (KakoiInfo.records).
 */
public class MiscGamesActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_misc_games);
        KakoiLoader.KakoiInfo info = KakoiLoader.getInstance().info;
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        // With no loaded info, the title keeps its layout text and the adapter stays empty.
        if (info != null) {
            ((TextView)findViewById(R.id.misc_games_title)).setText(getString(R.string.misc_games_title_format, info.name));
            if (info.records != null) {
                for (UiHelper.RecordEntry entry : UiHelper.parseRecords(info.records)) {
                    // A record "chess/1650" becomes the row "chess: R1650".
                    adapter.add(entry.game + ": R" + entry.rating);
                }
            }
        }
        ListView list = findViewById(R.id.misc_games_list);
        // The empty view is shown in place of the list whenever the adapter has no rows, which
        // covers both missing info and missing records.
        list.setEmptyView(findViewById(R.id.misc_games_empty));
        list.setAdapter(adapter);
    }
}
