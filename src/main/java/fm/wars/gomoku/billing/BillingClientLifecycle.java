/*
 * Wraps a Play Billing client whose life follows a lifecycle owner. create() builds and connects
 * it, a successful setup starts an async details query for the SKUS list, and the response is
 * posted into skusWithSkuDetails as a map keyed by SKU. Purchase updates from the store are posted
 * into purchases, and launchBillingFlow starts a purchase for details taken from that map.
 * destroy() ends the connection and clears billingClient, and every later callback and launch
 * checks that field, so create() must run before any purchase can start.
 */
package fm.wars.gomoku.billing;

import android.app.Activity;
import android.app.Application;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.OnLifecycleEvent;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Play Billing for the in-app product "basic". Connects when its owner is created, publishes the
 * product details and the purchases that arrive, and disconnects when its owner is destroyed.
 */
public class BillingClientLifecycle implements LifecycleObserver, PurchasesUpdatedListener,
        BillingClientStateListener, SkuDetailsResponseListener {
    private static final List<String> SKUS = Collections.singletonList("basic");

    public MutableLiveData<List<Purchase>> purchases = new MutableLiveData<>();
    /**
     * Stays null until the first successful details query, and each response replaces the whole
     * map.
     */
    public MutableLiveData<Map<String, SkuDetails>> skusWithSkuDetails = new MutableLiveData<>();

    private final Application app;
    /**
     * Null before create() and after destroy(); the setup callback and launchBillingFlow both test
     * for this.
     */
    private BillingClient billingClient;

    public BillingClientLifecycle(Application app) {
        this.app = app;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    public void create() {
        billingClient = BillingClient.newBuilder(app)
                .setListener(this)
                .enablePendingPurchases()
                .build();
        billingClient.startConnection(this);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void destroy() {
        if (billingClient != null) {
            billingClient.endConnection();
            billingClient = null;
        }
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        // Also returns if destroy() ran while the connection was being set up, so a late callback
        // starts no query.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || billingClient == null) return;
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setType(BillingClient.SkuType.INAPP)
                .setSkusList(SKUS)
                .build();
        billingClient.querySkuDetailsAsync(params, this);
    }

    /**
     * No reconnect is attempted: the last posted details stay, and no new query runs until
     * create() is called again.
     */
    @Override
    public void onBillingServiceDisconnected() {
    }

    @Override
    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || skuDetailsList == null) return;
        Map<String, SkuDetails> details = new HashMap<>();
        for (SkuDetails skuDetails : skuDetailsList) {
            // If the store sent two entries with the same SKU, the later one replaces the earlier
            // in the map.
            details.put(skuDetails.getSku(), skuDetails);
        }
        skusWithSkuDetails.postValue(details);
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchaseList) {
        // Any other response code, or a null list, leaves the last posted purchases unchanged.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchaseList != null) {
            purchases.postValue(purchaseList);
        }
    }

    public int launchBillingFlow(Activity activity, SkuDetails skuDetails) {
        if (billingClient == null) return BillingClient.BillingResponseCode.SERVICE_DISCONNECTED;
        BillingFlowParams params = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .build();
        return billingClient.launchBillingFlow(activity, params).getResponseCode();
    }
}
