package com.google.android.gms.location;

import android.location.LocationManager;

/**
 * Stand-in for a Play services location request, which no package registry serves. Written
 * from LocationService (setPriority, setInterval, setFastestInterval). The priority picks the
 * LocationManager provider: balanced power (the default) is the network provider, anything
 * else asks for GPS; the interval is the time between updates that LocationManager is asked for.
 */
public class LocationRequest {

    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    private int priority = PRIORITY_BALANCED_POWER_ACCURACY;

    private long interval;

    private long fastestInterval;

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        fastestInterval = millis;
        return this;
    }

    String provider() {
        return priority == PRIORITY_BALANCED_POWER_ACCURACY ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER;
    }

    long interval() {
        return interval;
    }
}
