/*
 * Tests the web screens, the shop and ad consent reached from the start screen, each for a user
 * signed up on the test server. open clicks a MainActivity handler, checks which activity its
 * intent names and builds that activity. The forum test also covers the web file chooser and
 * test-mode logins; the shop test follows a purchase from the billing LiveData to the server and
 * the account; the consent test checks that the stored choice changes the ad request.
 */
package fm.wars.gomoku;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.android.billingclient.api.Purchase;
import com.google.ads.mediation.admob.AdMobAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.function.Consumer;

public class WebShopTest extends ServerTestBase {
    /**
     * The shared singleton, so sign-ups here change what every screen sees.
     */
    private Account account = Account.getInstance();

    private void signUp(String name) {
        // Sign-up is asynchronous; the wait ends once the account carries the new name.
        account.createAccount(name, "en");
        await(() -> name.equals(account.name));
    }

    /** Opens a screen from the start screen's handler, as its button does. */
    private <T extends Activity> ActivityController<T> open(Class<T> cls, Consumer<MainActivity> click) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click.accept(main);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Fails early if the handler started some other screen.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup();
    }

    private static String loaded(Activity a) {
        return shadowOf((WebView) a.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    @Test
    public void forum() {
        signUp("alice");
        ActivityController<ForumActivity> c = open(ForumActivity.class, m -> m.onClickForum(null));
        ForumActivity forum = c.get();
        assertEquals("https://forum.example/#/forums/renju/threads?userId=" + account.userId + "&token=" + account.token
                + "&locale=" + forum.getString(R.string.locale) + "&os=android", loaded(forum));
        // A user who has bought nothing gets the ad view with a background.
        assertNotNull(forum.findViewById(R.id.adView).getBackground());

        Uri[][] answer = new Uri[1][];
        WebView web = forum.findViewById(R.id.webview);
        Uri image = Uri.parse("content://media/external/images/1");
        // The first chooser call returns the picked image through the callback.
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, v -> answer[0] = v, null);
        Intent chooser = shadowOf(forum).getNextStartedActivityForResult().intent;
        shadowOf(forum).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(image));
        assertArrayEquals(new Uri[]{image}, answer[0]);
        // Set to non-null, so that a cancel is seen to reset it to null.
        answer[0] = new Uri[0];
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, v -> answer[0] = v, null);
        // The result is delivered against the chooser intent from the first call.
        shadowOf(forum).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertNull(answer[0]);

        // One stored image uri under "MyINI" is deleted through the content resolver when the
        // activity is destroyed.
        forum.getSharedPreferences("MyINI", Context.MODE_PRIVATE).edit().putInt("count", 1).putString("uri0", image.toString()).commit();
        c = Robolectric.buildActivity(ForumActivity.class, new Intent().putExtra("test", 2)).setup();
        // The test extra 2 loads fixed login values in the URL instead of the account's.
        assertTrue(loaded(c.get()).contains("?userId=520&token=YOUR_TEST_TOKEN&"));
        c.destroy();
        assertEquals(Collections.singletonList(image), shadowOf(forum.getContentResolver()).getDeletedUris());
        c = Robolectric.buildActivity(ForumActivity.class, new Intent().putExtra("test", 1)).setup();
        // The test extra 1 sends empty login values.
        assertTrue(loaded(c.get()).contains("?userId=&token=&"));
    }

    @Test
    public void mailbox() {
        signUp("bob");
        MailboxActivity mailbox = open(MailboxActivity.class, m -> m.onClickMailbox(null)).get();
        assertEquals("http://mailbox.example/#/user_mailbox_index?userId=" + account.userId + "&token=" + account.token
                + "&gtype=renju&os=android&locale=" + mailbox.getString(R.string.locale), loaded(mailbox));
    }

    @Test
    public void shopRegistersPurchases() throws Exception {
        signUp("carol");
        String carol = account.userId;
        ShopActivity shop = open(ShopActivity.class, m -> m.onClickShop(null)).get();
        MyApplication app = (MyApplication) shop.getApplication();
        ((ViewGroup) ((ViewGroup) shop.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0).performClick();
        // The first button starts nothing, and no product details have been loaded.
        assertNull(shadowOf(shop).getNextStartedActivity());
        assertNull(app.getBillingClientLifecycle().skusWithSkuDetails.getValue());

        // Setting the purchases LiveData mimics the billing library reporting a bought "basic"
        // item.
        app.getBillingClientLifecycle().purchases.setValue(Collections.singletonList(new Purchase(
                "{\"productId\":\"basic\",\"purchaseToken\":\"tok1\",\"purchaseState\":1}", "sig")));
        // The purchase reaches the server and then the account before ownsBasic turns true.
        await(() -> account.ownsBasic);
        assertTrue(server.users.get(carol).purchases.contains("basic"));
        // The owner of "basic" gets the ad view with no background.
        assertNull(open(ForumActivity.class, m -> m.onClickForum(null)).get().findViewById(R.id.adView).getBackground());

        signUp("dave");
        // A new sign-up replaces the account, so the purchase no longer applies.
        await(() -> !account.ownsBasic);
        assertNotNull(open(ForumActivity.class, m -> m.onClickForum(null)).get().findViewById(R.id.adView).getBackground());
    }

    @Test
    public void consent() {
        signUp("erin");
        SetupActivity setup = open(SetupActivity.class, m -> m.onClickSettings(null)).get();
        View button = setup.findViewById(R.id.set_personalized_button);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        // The negative button picks non-personalised ads.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        SharedPreferences prefs = setup.getSharedPreferences("consent", Context.MODE_PRIVATE);
        assertEquals("NON_PERSONALIZED", prefs.getString("consentStatus", null));
        // The ad request then carries npa "1" in its AdMob extras.
        assertEquals("1", new AdHelper(setup).buildRequest().getNetworkExtrasBundle(AdMobAdapter.class).getString("npa"));
        boolean[] told = {false};
        // The callback runs after the positive choice in the consent dialog.
        AdConsentManager.getInstance().requestConsent(setup, () -> told[0] = true);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(told[0]);
        assertEquals("PERSONALIZED", prefs.getString("consentStatus", null));
        // With personalised ads chosen, the request has no AdMob extras at all.
        assertNull(new AdHelper(setup).buildRequest().getNetworkExtrasBundle(AdMobAdapter.class));
    }
}
