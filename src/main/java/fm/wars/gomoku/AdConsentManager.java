/*
 * Shows one modal question and stores the user's answer as the consent SDK's status, which
 * AdHelper later reads when it builds a banner request. The instance holds no state of its own.
 * Each call builds a new dialog bound to the given activity, and the listener is called once,
 * after a button is pressed.
 */
package fm.wars.gomoku;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

/**
 * The personalised-ads choice: asks the user, records the answer with the consent SDK, then tells
 * the listener.
 */
public class AdConsentManager {
    public interface AdConsentListener {
        void onConsentFinished();
    }

    private static final AdConsentManager instance = new AdConsentManager();

    public static AdConsentManager getInstance() {
        return instance;
    }

    public void requestConsent(final Activity activity, final AdConsentListener listener) {
        final ConsentInformation consentInformation = ConsentInformation.getInstance(activity);
        // Not cancelable, so back or an outside tap cannot close it; the listener is reached only
        // through one of the two buttons, each of which records a status first.
        new AlertDialog.Builder(activity)
                .setMessage(R.string.ads_consent_message)
                .setPositiveButton(R.string.ads_consent_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        consentInformation.setConsentStatus(ConsentStatus.PERSONALIZED);
                        listener.onConsentFinished();
                    }
                })
                .setNegativeButton(R.string.ads_consent_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        consentInformation.setConsentStatus(ConsentStatus.NON_PERSONALIZED);
                        listener.onConsentFinished();
                    }
                })
                .setCancelable(false)
                .show();
    }
}
