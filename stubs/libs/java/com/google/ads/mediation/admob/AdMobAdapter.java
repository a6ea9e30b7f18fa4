// Plain stand-in for the Google Mobile Ads SDK's AdMob adapter, not the real thing: only its class is used, as the key
// of an ad request's network extras.
package com.google.ads.mediation.admob;

/**
 * Empty, unlike the SDK's working adapter class.
 */
public class AdMobAdapter {
}
