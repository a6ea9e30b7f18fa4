/*
 * Shows every avatar id from Avatars as a list row with its name and a coloured icon; a tap starts
 * AvatarDetailActivity with that avatar's id as "avatarId". Row positions follow the order of
 * Avatars.IDS, and that is how the tap finds the id.
 */
package fm.wars.gomoku;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Lists the avatars; tapping one opens its detail screen.
 */
public class AvatarActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_avatar);
        ListView list = findViewById(R.id.avatar_list);
        // 40 density-independent pixels converted to screen pixels, e.g. 80 at density 2.0; the
        // padding beside the icon is half of that.
        final int iconSize = (int)(40 * getResources().getDisplayMetrics().density);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, Avatars.IDS) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // super.getView reuses convertView and fills in the id; the text is then replaced
                // by the avatar's name.
                TextView row = (TextView)super.getView(position, convertView, parent);
                String id = getItem(position);
                row.setText(Avatars.nameOf(getContext(), id));
                Drawable icon = Avatars.drawableOf(id);
                // setCompoundDrawables draws with the drawable's own bounds, and a ColorDrawable
                // has no intrinsic size, so the bounds must be set here.
                icon.setBounds(0, 0, iconSize, iconSize);
                row.setCompoundDrawables(icon, null, null, null);
                row.setCompoundDrawablePadding(iconSize / 2);
                return row;
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(AvatarActivity.this, AvatarDetailActivity.class);
                intent.putExtra("avatarId", Avatars.IDS[position]);
                startActivity(intent);
            }
        });
    }
}
