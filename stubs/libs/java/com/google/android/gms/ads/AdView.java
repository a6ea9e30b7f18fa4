// Plain stand-in for the Google Mobile Ads SDK's AdView, not the real thing: the banner is an
// empty grey frame once an ad is loaded, and loadAd reports onAdLoaded to the listener at once.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    public void loadAd(AdRequest request) {
        setBackgroundColor(0xFFDDDDDD);
        if (adListener != null) adListener.onAdLoaded();
    }

    public void destroy() {
        adListener = null;
    }

    /**
     * Empty here, where the SDK's AdView pauses the ad's extra processing; resume is likewise
     * empty.
     */
    public void pause() {
    }

    public void resume() {
    }
}
