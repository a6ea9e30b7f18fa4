/*
 * Checks that every button on the main screen starts its own screen. collect walks the content
 * view depth-first in child order, and the i-th button found must start screens[i], so the array
 * order has to follow the layout order.
 */
package fm.wars.gomoku;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

public class MainActivityTest extends ServerTestBase {
    @Test
    public void eachButtonStartsItsScreen() {
        Account.getInstance().setUser("u1", "alice", "t", false);
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<Button> buttons = new ArrayList<>();
        collect(activity.findViewById(android.R.id.content), buttons);
        Class<?>[] screens = {GameActivity.class, FriendMatchSetting.class, GamesListActivity.class,
                RankingActivity.class, SearchActivity.class, UserActivity.class, StudyMenuActivity.class,
                ForumActivity.class, MailboxActivity.class, ShopActivity.class, SetupActivity.class,
                LoginActivity.class};
        // Exactly twelve buttons must exist, so an added or removed button fails here before any
        // click.
        assertEquals(screens.length, buttons.size());
        for (int i = 0; i < screens.length; i++) {
            buttons.get(i).performClick();
            assertEquals(screens[i].getName(),
                    shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }

    private static void collect(View view, List<Button> buttons) {
        // A Button is added before its children are visited, and groups are walked child by child,
        // which keeps the list in layout order.
        if (view instanceof Button) buttons.add((Button) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), buttons);
        }
    }
}
