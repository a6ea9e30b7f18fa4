package fm.wars.gomoku;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;

/**
 * Banner ad requests. Ads are on unless the logged-in account holds a registered "basic" purchase.
 */
public class AdHelper {
    public AdHelper(Context context) {
    }

    public boolean isAdEnabled() {
        return !Account.getInstance().ownsBasic;
    }

    public AdRequest buildRequest() {
        return new AdRequest.Builder().build();
    }
}
