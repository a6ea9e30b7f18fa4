// Plain stand-in for the ads consent SDK's ConsentStatus, not the real thing.
package com.google.ads.consent;

/**
 * No UNKNOWN constant, unlike the SDK.
 */
public enum ConsentStatus {
    PERSONALIZED,
    NON_PERSONALIZED
}
