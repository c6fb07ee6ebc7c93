package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Play services fused location provider (LocationServices.FusedLocationApi),
 * which no package registry serves. Written from LocationService (requestLocationUpdates,
 * removeLocationUpdates). Updates come from Android's LocationManager, from the provider the
 * request's priority names, on the main thread. A listener asking again replaces its earlier
 * request. Without the location permission the request throws SecurityException. Once the
 * client is disconnected, the next update ends the request instead of reaching the listener.
 */
public class FusedLocationProviderApi {

    private final Map<LocationListener, Forwarder> forwarders = new HashMap<>();

    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
        removeLocationUpdates(client, listener);
        LocationManager locationManager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        Forwarder forwarder = new Forwarder(client, locationManager, listener);
        locationManager.requestLocationUpdates(request.provider(), request.interval(), 0f, forwarder, Looper.getMainLooper());
        forwarders.put(listener, forwarder);
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        Forwarder forwarder = forwarders.remove(listener);
        if (forwarder != null) {
            forwarder.locationManager.removeUpdates(forwarder);
        }
    }

    private class Forwarder implements android.location.LocationListener {

        private final GoogleApiClient client;

        private final LocationManager locationManager;

        private final LocationListener listener;

        Forwarder(GoogleApiClient client, LocationManager locationManager, LocationListener listener) {
            this.client = client;
            this.locationManager = locationManager;
            this.listener = listener;
        }

        @Override
        public void onLocationChanged(Location location) {
            if (!client.isConnected()) {
                if (forwarders.get(listener) == this) {
                    forwarders.remove(listener);
                }
                locationManager.removeUpdates(this);
                return;
            }
            listener.onLocationChanged(location);
        }

        // Abstract in android.location.LocationListener before API 30.
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    }
}
