// Plain stand-in for the Google Mobile Ads SDK's AdListener, not the real thing.
package com.google.android.gms.ads;

/**
 * Has no onAdFailedToLoad or onAdImpression, which the SDK's AdListener provides.
 */
public abstract class AdListener {
    public void onAdClicked() {
    }

    public void onAdClosed() {
    }

    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }
}
