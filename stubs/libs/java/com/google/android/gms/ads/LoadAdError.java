// Plain stand-in for the Google Mobile Ads SDK's LoadAdError, not the real thing.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    /**
     * The SDK's LoadAdError also has getResponseInfo, which this one lacks.
     */
    public LoadAdError(String message) {
        super(message);
    }
}
