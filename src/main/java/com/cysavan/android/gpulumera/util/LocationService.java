/*
 * Fetches a single device location through Google Play services and stores it in
 * AppState.lastLocation, plus static helpers that turn coordinates into a degrees/minutes/seconds
 * fraction string and back. The constructor only keeps the activity; init must run before
 * checkLocationSettings or requestLocation, since both use the client and request it builds. Once
 * connected, updates are requested, and the first non-null fix is saved and updates stop. After
 * destory the client is null, so no other instance method may be called.
 */
package com.cysavan.android.gpulumera.util;

import app.filter.ui.AppState;
import app.ui.base.util.DebugLog.Logger;

import android.app.Activity;
import android.content.IntentSender;
import android.location.Location;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

public class LocationService implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener, ResultCallback<LocationSettingsResult> {
	private GoogleApiClient mGoogleApiClient;
	private LocationRequest mLocationRequest;
	/**
	 * Rebuilt on each checkLocationSettings call from the current location request.
	 */
	protected LocationSettingsRequest mLocationSettingsRequest;
	/**
	 * Used to build the client and as the host of the settings resolution dialog.
	 */
	private Activity mActivity;

	public LocationService(Activity activity) {
		mActivity = activity;
	}

	/**
	 * Location.convert in seconds format gives degrees:minutes:seconds, which is rewritten as
	 * three fractions; e.g. 37.5 gives 37, 30 and 0, so the result is "37/1,30/60,0/3600". A
	 * negative coordinate keeps its minus sign on the degrees part.
	 */
	public static String convertTagGPSFormat(double coord) {
		String base = Location.convert(coord, Location.FORMAT_SECONDS);
		String[] splits = base.split(":");
		return splits[0] + "/1," + splits[1] + "/60," + splits[2] + "/3600";
	}

	/**
	 * Reverses convertTagGPSFormat by turning the fractions back into colon separators, so
	 * "37/1,30/60,0/3600" becomes "37:30:0" and parses to 37.5. Any failure, including a null or
	 * malformed string, is logged and yields null.
	 */
	public static Float convertToDegree(String stringDMS) {
		Float result = null;
		try {
			result = Double.valueOf(Location.convert(stringDMS.replace("/1,", ":").replace("/60,", ":").replace("/3600", ""))).floatValue();
		} catch (Exception e) {
			Logger.log("convertToDegree :" + e.getMessage());
		}

		return result;
	}

	/**
	 * Requires init to have run first; the settings result arrives asynchronously in onResult.
	 */
	public void checkLocationSettings() {
		LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();

		builder.addLocationRequest(mLocationRequest);
		builder.setAlwaysShow(true);
		mLocationSettingsRequest = builder.build();

		PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, mLocationSettingsRequest);
		result.setResultCallback(this);
	}

	/**
	 * Disconnects and clears every reference; later calls to other instance methods would
	 * dereference these null fields.
	 */
	public void destory() {
		mGoogleApiClient.disconnect();
		mGoogleApiClient = null;
		mLocationRequest = null;
		mActivity = null;
	}

	public void init() {
		// Create an instance of GoogleAPIClient.
		mGoogleApiClient = new GoogleApiClient.Builder(mActivity)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.addApi(LocationServices.API)
				.build();

		// Priority and intervals matter only until the first fix, because onLocationChanged
		// removes the updates then.
		mLocationRequest = new LocationRequest();
		mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
		// The interval is 1 s and the fastest interval is 10 * 50 = 500 ms.
		mLocationRequest.setInterval(1 * 1000L);
		mLocationRequest.setFastestInterval(10 * 50L);
		mGoogleApiClient.connect();
	}

	@Override
	public void onConnected(@Nullable Bundle bundle) {
		try {
			// Updates are requested here even if a location is already held; without location
			// permission the call throws SecurityException and the service stays idle.
			LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
		} catch (SecurityException e) {
			// Location permission not granted; ignore.
		}
	}

	@Override
	public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
		// This callback is important for handling errors that
		// may occur while attempting to connect with Google.
		Logger.log("Location : Connection failed: ConnectionResult.getErrorCode() = " + connectionResult.getErrorCode());
	}

	@Override
	public void onConnectionSuspended(int i) {
		// The connection to Google Play services was lost for some reason.
		// We call connect() to attempt to re-establish the connection.
		mGoogleApiClient.connect();
	}

	@Override
	public void onLocationChanged(Location location) {
		// Stored even when null, so a null callback clears an earlier location and lets
		// requestLocation ask again.
		AppState.lastLocation = location;
		if (location != null) {
			Logger.log("Location : " + AppState.lastLocation);
			// Removing the listener after the first real fix makes each request a one-shot lookup.
			LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
		}
	}

	public void requestLocation() {
		try {
			// Asks only when connected and no location is held yet, so an existing fix is not
			// fetched again.
			if (mGoogleApiClient.isConnected() && AppState.lastLocation == null) {
				LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
			}
		} catch (SecurityException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onResult(@NonNull LocationSettingsResult locationSettingsResult) {
		final Status status = locationSettingsResult.getStatus();
		switch (status.getStatusCode()) {
			case LocationSettingsStatusCodes.SUCCESS:
				requestLocation();
				break;
			// Updates are requested before the dialog so a fix can still arrive; the hosting
			// activity receives request code 9 with the dialog's outcome.
			case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
				requestLocation();

				try {
					// Show the dialog by calling startResolutionForResult(),
					// and check the result in onActivityResult().
					status.startResolutionForResult(mActivity, 9);
				} catch (IntentSender.SendIntentException e) {
					// Ignore the error.
					e.printStackTrace();
				}
				break;
			// Status codes not listed in this switch are ignored.
			case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
				// Location settings are not satisfied. However, we have no way
				// to fix the settings so we won't show the dialog.
				break;
		}
	}
}
