/*
 * Posts the SKU and purchase token, added to the account's credentials map, to the server's
 * purchase register endpoint.
 */
package fm.wars.gomoku.viewmodel;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;

import com.google.gson.JsonObject;

import java.util.Map;

import fm.wars.gomoku.Account;
import fm.wars.gomoku.ServerClient;

/**
 * Registers purchases with the game server; a registered "basic" purchase turns ads off.
 */
public class PurchaseViewModel extends AndroidViewModel {
    public PurchaseViewModel(Application application) {
        super(application);
    }

    public void registerPurchase(final String sku, String purchaseToken) {
        Map<String, Object> params = Account.getInstance().credentials();
        params.put("sku", sku);
        params.put("purchaseToken", purchaseToken);
        ServerClient.post("/api/purchase/register", params, new ServerClient.Callback() {
            public void onResult(JsonObject result) {
                // The flag changes only after a successful answer and only for "basic"; other SKUs
                // register without changing it, and errors leave it as it was.
                if ("basic".equals(sku)) Account.getInstance().ownsBasic = true;
            }
            public void onError(String error) {
            }
        });
    }
}
