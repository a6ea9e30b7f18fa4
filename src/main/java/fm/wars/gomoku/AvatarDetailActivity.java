/*
 * Validates the avatar id from the intent, then fills the detail layout with that avatar's colour
 * and name.
 */
package fm.wars.gomoku;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows one avatar ("avatarId") and its name; an unknown id closes the screen.
 */
public class AvatarDetailActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String id = getIntent().getStringExtra("avatarId");
        // Checked first because Avatars.nameOf and drawableOf would index their arrays with -1 for
        // an unknown or missing id.
        if (!Avatars.isValidAvatar(id)) {
            finish();
            return;
        }
        setContentView(R.layout.activity_avatar_detail);
        ((ImageView)findViewById(R.id.avatar_image)).setImageDrawable(Avatars.drawableOf(id));
        ((TextView)findViewById(R.id.avatar_name)).setText(Avatars.nameOf(this, id));
    }
}
