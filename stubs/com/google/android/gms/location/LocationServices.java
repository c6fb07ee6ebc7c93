package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

/**
 * Stand-in for the Play services location entry points, which no package registry serves.
 * Written from LocationService (API, SettingsApi, FusedLocationApi); the work is done by
 * Android's LocationManager (see SettingsApi and FusedLocationProviderApi).
 */
public class LocationServices {

    public static final Api API = new Api();

    public static final SettingsApi SettingsApi = new SettingsApi();

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
}
