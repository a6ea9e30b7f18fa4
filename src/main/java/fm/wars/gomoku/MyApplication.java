/*
 * Sets up process-wide state once when the process starts: the server address that ServerClient
 * posts to, the account, and the billing client that screens get through
 * getBillingClientLifecycle().
 */
package fm.wars.gomoku;

import android.app.Application;

import fm.wars.gomoku.billing.BillingClientLifecycle;

public class MyApplication extends Application {
    private BillingClientLifecycle billingClientLifecycle;

    @Override
    public void onCreate() {
        super.onCreate();
        // This is set first because ServerClient builds every request URL from baseUrl.
        ServerClient.baseUrl = getString(R.string.server_url);
        Account.getInstance().init(this);
        billingClientLifecycle = new BillingClientLifecycle(this);
    }

    public BillingClientLifecycle getBillingClientLifecycle() {
        return billingClientLifecycle;
    }
}
