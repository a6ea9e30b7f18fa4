/*
 * Store screen that connects the application's billing component to two view models. Each purchase
 * the billing component publishes is passed to PurchaseViewModel as a SKU and token. The buy
 * button asks ProductsViewModel for the basic product, and once a product is selected the billing
 * flow is launched for it.
 */
package fm.wars.gomoku;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import fm.wars.gomoku.billing.BillingClientLifecycle;

import java.util.List;

public class ShopActivity extends AppCompatActivity {

    private BillingClientLifecycle billingLifecycle;
    private fm.wars.gomoku.viewmodel.ProductsViewModel productsModel;
    private fm.wars.gomoku.viewmodel.PurchaseViewModel purchaseModel;

    /**
     * Only the first SKU of each purchase is registered, together with that purchase's token.
     */
    private void registerPurchases(List<Purchase> purchases) {
        for (Purchase purchase : purchases) {
            String sku = (String) purchase.getSkus().get(0);
            String token = purchase.getPurchaseToken();
            String type_str = "Register purchase with sku: " + sku + ", token: " + token;
            purchaseModel.registerPurchase(sku, token);
        }
    }

    public void onClickBuyBasic(View view) {
        productsModel.buyBasic();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_shop);

        productsModel = ViewModelProviders.of(this).get(fm.wars.gomoku.viewmodel.ProductsViewModel.class);

        purchaseModel = ViewModelProviders.of(this).get(fm.wars.gomoku.viewmodel.PurchaseViewModel.class);


        billingLifecycle = ((MyApplication)getApplication()).getBillingClientLifecycle();
        // Adds the billing component as an observer of this activity's lifecycle, so it receives
        // this screen's lifecycle events.
        getLifecycle().addObserver(billingLifecycle);

        // Both observers are bound to this activity, so updates stop when it is destroyed; null
        // values are skipped.
        billingLifecycle.purchases.observe(this, new Observer<List<Purchase>>() {
            @Override
            public void onChanged(List<Purchase> purchases) {
                if (purchases != null) {
                    registerPurchases(purchases);
                }
            }
        });

        productsModel.selectedProduct.observe(this, new Observer<SkuDetails>() {
            @Override
            public void onChanged(SkuDetails details) {
                if (details != null) {
                    billingLifecycle.launchBillingFlow(ShopActivity.this, details);
                }
            }
        });
    }

}
