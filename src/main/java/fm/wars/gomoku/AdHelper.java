/*
 * Decides whether banners show and builds each ad request, reading the account's purchase flag and
 * the consent status stored by AdConsentManager.
 */
package fm.wars.gomoku;

import android.content.Context;
import android.os.Bundle;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;

/**
 * Banner ad requests. Ads are on unless the logged-in account holds a registered "basic" purchase;
 * they are non-personalised when the user chose so in the settings' ads dialog.
 */
public class AdHelper {
    private final Context context;

    public AdHelper(Context context) {
        this.context = context;
    }

    public boolean isAdEnabled() {
        // False from setUser until a profile answer reports the purchase, so ads show in that
        // window.
        return !Account.getInstance().ownsBasic;
    }

    public AdRequest buildRequest() {
        AdRequest.Builder builder = new AdRequest.Builder();
        if (ConsentInformation.getInstance(context).getConsentStatus() == ConsentStatus.NON_PERSONALIZED) {
            Bundle extras = new Bundle();
            // The npa extra on the AdMob adapter asks for non-personalised ads; any other status
            // sends a plain request.
            extras.putString("npa", "1");
            builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }
        return builder.build();
    }
}
