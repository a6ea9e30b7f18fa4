// Plain stand-in for the Google Mobile Ads SDK's AdSize, not the real thing: SMART_BANNER is
// always 50 dp high.
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {
    /**
     * The SDK's SMART_BANNER is instead 32, 50 or 90 dp tall, depending on the screen height.
     */
    public static final AdSize SMART_BANNER = new AdSize(50);

    private final int heightDp;

    private AdSize(int heightDp) {
        this.heightDp = heightDp;
    }

    public int getHeightInPixels(Context context) {
        return Math.round(heightDp * context.getResources().getDisplayMetrics().density);
    }
}
