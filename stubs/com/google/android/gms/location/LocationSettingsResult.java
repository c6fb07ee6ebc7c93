package com.google.android.gms.location;

import com.google.android.gms.common.api.Status;

/**
 * Stand-in for a Play services location-settings answer, which no package registry serves.
 * Written from LocationService (getStatus).
 */
public class LocationSettingsResult {

    private final Status status;

    LocationSettingsResult(Status status) {
        this.status = status;
    }

    public Status getStatus() {
        return status;
    }
}
