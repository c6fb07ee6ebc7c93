package com.google.android.gms.location;

/**
 * Stand-in for the Play services location-settings status codes, which no package registry
 * serves. The codes LocationService switches on.
 */
public final class LocationSettingsStatusCodes {

    /** Every provider the requests need is enabled. */
    public static final int SUCCESS = 0;

    /** A provider is off; the status opens the location settings screen. */
    public static final int RESOLUTION_REQUIRED = 6;

    /** A provider is missing from the device, so no setting can help. */
    public static final int SETTINGS_CHANGE_UNAVAILABLE = 8502;

    private LocationSettingsStatusCodes() {
    }
}
