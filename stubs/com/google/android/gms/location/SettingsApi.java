package com.google.android.gms.location;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

/**
 * Stand-in for the Play services location-settings check (LocationServices.SettingsApi), which
 * no package registry serves. Written from LocationService. It asks Android's LocationManager
 * about the provider of each request: all enabled gives SUCCESS; one switched off gives
 * RESOLUTION_REQUIRED with the system's location settings screen as the resolution; one missing
 * from the device (or no LocationManager) gives SETTINGS_CHANGE_UNAVAILABLE.
 */
public class SettingsApi {

    public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client, LocationSettingsRequest request) {
        LocationManager locationManager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        int code = LocationSettingsStatusCodes.SUCCESS;
        for (LocationRequest locationRequest : request.requests) {
            String provider = locationRequest.provider();
            if (locationManager == null || !locationManager.getAllProviders().contains(provider)) {
                code = LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE;
                break;
            }
            if (!locationManager.isProviderEnabled(provider)) {
                code = LocationSettingsStatusCodes.RESOLUTION_REQUIRED;
            }
        }
        Intent resolution = code == LocationSettingsStatusCodes.RESOLUTION_REQUIRED
                ? new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS) : null;
        return new PendingResult<>(new LocationSettingsResult(new Status(code, resolution)));
    }
}
