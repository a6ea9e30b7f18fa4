/*
 * Builds a plain-text send intent carrying the "tweet" extra, shows the system chooser under the
 * share_tweet title, then finishes at once, so this screen never stays open.
 */
package fm.wars.gomoku;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Hands the "tweet" text to the system share sheet and closes.
 */
public class TwitterClientActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, getIntent().getStringExtra("tweet"));
        startActivity(Intent.createChooser(send, getString(R.string.share_tweet)));
        // The chooser runs as its own activity, so finishing here does not close it.
        finish();
    }
}
