package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

/**
 * Stand-in for a Play services result status, which no package registry serves. Written from
 * LocationService (getStatusCode, startResolutionForResult). A status that can be resolved
 * carries the screen that resolves it (for location settings, the system's location settings);
 * the activity gets that screen's outcome with the request code.
 */
public class Status {

    private final int statusCode;

    private final Intent resolution;

    public Status(int statusCode, Intent resolution) {
        this.statusCode = statusCode;
        this.resolution = resolution;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        if (resolution == null) {
            throw new IntentSender.SendIntentException("Status " + statusCode + " has no resolution");
        }
        activity.startActivityForResult(resolution, requestCode);
    }
}
