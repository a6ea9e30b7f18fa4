// Plain stand-in for the Google Mobile Ads SDK's InterstitialAd, not the real thing: load always
// succeeds (reported on the main thread), and show reports "shown" then "dismissed" at once,
// without showing anything.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;

public class InterstitialAd {
    private FullScreenContentCallback callback;

    private InterstitialAd() {
    }

    public static void load(Context context, String adUnitId, AdRequest request, final InterstitialAdLoadCallback loadCallback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                loadCallback.onAdLoaded(new InterstitialAd());
            }
        });
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    public void show(Activity activity) {
        FullScreenContentCallback cb = callback;
        // With no callback set, show does nothing at all here, whereas the SDK still shows the ad.
        if (cb == null) return;
        cb.onAdShowedFullScreenContent();
        cb.onAdDismissedFullScreenContent();
    }
}
