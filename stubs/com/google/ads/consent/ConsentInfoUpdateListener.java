package com.google.ads.consent;

/**
 * Stand-in for the ad consent library's update callback, which no package registry serves.
 * Written from EeaConsentManager, which implements both methods.
 */
public interface ConsentInfoUpdateListener {

    void onConsentInfoUpdated(ConsentStatus consentStatus);

    void onFailedToUpdateConsentInfo(String errorDescription);
}
