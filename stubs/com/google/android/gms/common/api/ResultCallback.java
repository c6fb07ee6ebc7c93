package com.google.android.gms.common.api;

import androidx.annotation.NonNull;

/**
 * Stand-in for the Play services result callback, which no package registry serves. Written
 * from LocationService, which receives its location-settings result through it.
 */
public interface ResultCallback<R> {

    void onResult(@NonNull R result);
}
