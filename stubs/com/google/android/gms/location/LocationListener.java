package com.google.android.gms.location;

import android.location.Location;

/**
 * Stand-in for the Play services location callback, which no package registry serves. Written
 * from LocationService, which implements it.
 */
public interface LocationListener {

    void onLocationChanged(Location location);
}
