/*
 * Decides whether the device counts as being in the EEA for ad consent, and keeps that answer in a
 * static flag and in shared preferences under "isEEA". requestConsent seeds the flag from the
 * stored value and then asks the consent SDK for an update. The SDK's callbacks overwrite the
 * flag, set the SDK consent status and store the result again. isInEea only reads the flag.
 */
package app.consent;

import app.ui.base.util.DebugLog.Logger;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

public class EeaConsentManager {

    /**
     * Null means requestConsent has not yet run in this process; isInEea reports false in that
     * state.
     */
    private static Boolean isEea = null;

    public static boolean isInEea() {
        if (isEea == null) {
            Logger.debug("robin isEEA ? : " + isEea);
            return false;
        }
        return isEea;
    }

    public static void requestConsent(final Context context) {
        if (isEea == null) {
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // Set before the async request starts, so a second requestConsent call finds the flag
            // non-null and sends no new request.
            isEea = prefs.getBoolean("isEEA", false);

            String[] publisherIds = {"pub-0000000000000000"};
            ConsentInformation consentInformation = ConsentInformation.getInstance(context);
            consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
                @Override
                public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                    isEea = ConsentInformation.getInstance(context).isRequestLocationInEeaOrUnknown();
                    // An EEA or unknown location resets consent to UNKNOWN; any other location
                    // gets PERSONALIZED.
                    ConsentStatus status = isEea ? ConsentStatus.UNKNOWN : ConsentStatus.PERSONALIZED;
                    ConsentInformation.getInstance(context).setConsentStatus(status);
                    prefs.edit().putBoolean("isEEA", isEea).apply();
                    Logger.warning("robin update eea : " + isEea + " / " + consentStatus);
                }

                @Override
                public void onFailedToUpdateConsentInfo(String errorDescription) {
                    // A failed lookup keeps the answer stored by a previous run.
                    isEea = prefs.getBoolean("isEEA", false);
                    ConsentInformation.getInstance(context).setConsentStatus(ConsentStatus.UNKNOWN);
                    prefs.edit().putBoolean("isEEA", isEea).apply();
                    Logger.debug("robin eea : " + isEea + " / " + errorDescription);
                }
            });
        }
    }
}
