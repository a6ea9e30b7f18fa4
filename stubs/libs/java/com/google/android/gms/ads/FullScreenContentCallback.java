// Plain stand-in for the Google Mobile Ads SDK's FullScreenContentCallback, not the real thing.
package com.google.android.gms.ads;

/**
 * The SDK's class also has onAdClicked and onAdImpression, which this one lacks.
 */
public abstract class FullScreenContentCallback {
    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }

    public void onAdShowedFullScreenContent() {
    }
}
