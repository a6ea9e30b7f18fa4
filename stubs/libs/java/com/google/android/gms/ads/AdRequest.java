// Plain stand-in for the Google Mobile Ads SDK's AdRequest, not the real thing.
package com.google.android.gms.ads;

import android.content.Context;

public class AdRequest {
    private AdRequest() {
    }

    /** Every ad here comes from this stand-in, so every device counts as a test device. */
    public boolean isTestDevice(Context context) {
        return true;
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
