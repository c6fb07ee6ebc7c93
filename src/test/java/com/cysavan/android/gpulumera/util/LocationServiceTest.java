/*
 * Tests LocationService against Robolectric's shadowed LocationManager, with both location
 * permissions granted to a bare activity. Each test clears the shared AppState.lastLocation,
 * builds a fresh service, calls init and drains the main looper so the request is in place before
 * fixes are simulated. One test expects the first fix to land in AppState.lastLocation and a later
 * fix to be ignored. The other turns the network provider off and expects checkLocationSettings to
 * open the system location settings for a result.
 */
package com.cysavan.android.gpulumera.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import app.filter.ui.AppState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {

    private Activity activity;
    private LocationManager locationManager;
    private LocationService service;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // AppState.lastLocation is static and shared across tests, so it is cleared here and in
        // tearDown to keep one test's fix from leaking into the next.
        AppState.lastLocation = null;
        service = new LocationService(activity);
    }

    @After
    public void tearDown() {
        AppState.lastLocation = null;
    }

    /**
     * Builds a network-provider fix with the given coordinates, stamped with the current
     * wall-clock time.
     */
    private Location fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    @Test
    public void theFirstFixIsStoredForGeotagging() {
        service.init();
        // Idling the main looper runs whatever init posted, so the update request exists before
        // the first fix is simulated.
        shadowOf(Looper.getMainLooper()).idle();

        Location first = fix(37.5, 127.0);
        shadowOf(locationManager).simulateLocation(first);
        // Simulated fixes reach the service through the main looper, hence the idle before each
        // check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(37.5, AppState.lastLocation.getLatitude(), 1e-9);

        // one fix per request: later updates no longer reach the service
        shadowOf(locationManager).simulateLocation(fix(35.1, 129.0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(37.5, AppState.lastLocation.getLatitude(), 1e-9);
    }

    @Test
    public void withTheProviderOffTheSettingsCheckOpensLocationSettings() {
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        service.init();
        shadowOf(Looper.getMainLooper()).idle();
        service.checkLocationSettings();
        shadowOf(Looper.getMainLooper()).idle();

        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, started.intent.getAction());
        // Request code 9 is what the service is expected to start the settings screen with, so its
        // result can be matched back to this request.
        assertEquals(9, started.requestCode);
    }
}
