/*
 * Looks up the "basic" details in the map published by the application's BillingClientLifecycle
 * and, when they are present, sets them as selectedProduct for an observer to act on.
 */
package fm.wars.gomoku.viewmodel;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.android.billingclient.api.SkuDetails;

import java.util.Map;

import fm.wars.gomoku.MyApplication;

/**
 * The product the user chose to buy. Nothing is selected while the store has sent no details
 * (billing unavailable).
 */
public class ProductsViewModel extends AndroidViewModel {
    public MutableLiveData<SkuDetails> selectedProduct = new MutableLiveData<>();

    public ProductsViewModel(Application application) {
        super(application);
    }

    public void buyBasic() {
        Map<String, SkuDetails> details = ((MyApplication) getApplication()).getBillingClientLifecycle().skusWithSkuDetails.getValue();
        // The map is null until a details query has succeeded and its postValue has reached the
        // main thread, so a call before then does nothing.
        if (details == null) return;
        SkuDetails basic = details.get("basic");
        if (basic != null) selectedProduct.setValue(basic);
    }
}
