/*
 * Keeps three parallel arrays with the same indexes: ids, name resources and colours. Every lookup
 * goes through indexOf, so an id's position in IDS picks its name and its colour.
 */
package fm.wars.gomoku;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

/**
 * The avatars a user may pick. Each is shown as a plain coloured placeholder.
 */
public class Avatars {
    static final String[] IDS = { "avatar1", "avatar2", "avatar3", "avatar4" };
    private static final int[] NAMES = {
        R.string.avatar1_name, R.string.avatar2_name, R.string.avatar3_name, R.string.avatar4_name
    };
    private static final int[] COLORS = {
        Color.rgb(0xd3, 0x2f, 0x2f), Color.rgb(0x38, 0x8e, 0x3c), Color.rgb(0x19, 0x76, 0xd2), Color.rgb(0xf9, 0xa8, 0x25)
    };

    static boolean isValidAvatar(String id) {
        return indexOf(id) >= 0;
    }

    static String nameOf(Context context, String id) {
        // Precondition: the id must be valid; an unknown id gives index -1, and the array access
        // throws.
        return context.getString(NAMES[indexOf(id)]);
    }

    static Drawable drawableOf(String id) {
        return new ColorDrawable(COLORS[indexOf(id)]);
    }

    private static int indexOf(String id) {
        for (int i = 0; i < IDS.length; i++) {
            // A null id never matches, so it yields -1.
            if (IDS[i].equals(id)) return i;
        }
        return -1;
    }
}
