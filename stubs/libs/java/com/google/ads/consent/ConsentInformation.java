// Plain stand-in for the ads consent SDK's ConsentInformation, not the real thing: it asks no
// server. It treats every request as coming from the EEA, so the personalised-ads choice is always
// offered, and it keeps the chosen status in SharedPreferences.
package com.google.ads.consent;

import android.content.Context;

public class ConsentInformation {
    private final Context context;

    private ConsentInformation(Context context) {
        this.context = context.getApplicationContext();
    }

    public static ConsentInformation getInstance(Context context) {
        // Fresh object per call; the SDK keeps one instance.
        return new ConsentInformation(context);
    }

    public boolean isRequestLocationInEeaOrUnknown() {
        return true;
    }

    public void setConsentStatus(ConsentStatus status) {
        context.getSharedPreferences("consent", Context.MODE_PRIVATE).edit()
                .putString("consentStatus", status.name()).apply();
    }

    /** The status that setConsentStatus kept; null before any. */
    public ConsentStatus getConsentStatus() {
        String status = context.getSharedPreferences("consent", Context.MODE_PRIVATE).getString("consentStatus", null);
        // Null before any choice; the SDK reports UNKNOWN.
        return status == null ? null : ConsentStatus.valueOf(status);
    }
}
