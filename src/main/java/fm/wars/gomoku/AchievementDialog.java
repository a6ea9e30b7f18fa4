/*
 * Builds the achievement dialog from the four strings given to the constructor. onCreate fills the
 * layout's text views, then wires a share button that hands the tweet text to
 * TwitterClientActivity, and a close button; both buttons dismiss the dialog.
 */
package fm.wars.gomoku;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

/**
 * Announces an achievement: a title, the achievement, a line naming who achieved it, and a button
 * that shares the tweet text when there is one.
 */
public class AchievementDialog extends Dialog {
    /**
     * Kept until onCreate, which runs when the dialog is first shown.
     */
    private final String title;
    private final String text;
    private final String who;
    private final String tweet;

    public AchievementDialog(Context context, String title, String text, String who, String tweet) {
        super(context);
        this.title = title;
        this.text = text;
        this.who = who;
        this.tweet = tweet;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView; Android rejects a window feature request once content
        // has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.achievement_dialog);
        ((TextView)findViewById(R.id.achievement_title)).setText(title);
        ((TextView)findViewById(R.id.achievement_text)).setText(text);
        ((TextView)findViewById(R.id.achievement_who)).setText(who);
        Button tweetButton = findViewById(R.id.achievement_tweet);
        // A null or empty tweet text hides the button, so a share with nothing to share cannot be
        // started.
        if (tweet != null && tweet.length() > 0) {
            tweetButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getContext(), TwitterClientActivity.class);
                    intent.putExtra("tweet", tweet);
                    getContext().startActivity(intent);
                    // Closes the dialog once the share screen has been started.
                    dismiss();
                }
            });
        } else {
            tweetButton.setVisibility(View.GONE);
        }
        findViewById(R.id.achievement_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
