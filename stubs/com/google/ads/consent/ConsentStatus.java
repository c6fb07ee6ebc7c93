package com.google.ads.consent;

/**
 * Stand-in for the ad consent library's consent states, which no package registry serves.
 * Only the states EeaConsentManager uses.
 */
public enum ConsentStatus {
    UNKNOWN,
    PERSONALIZED
}
