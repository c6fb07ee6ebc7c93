package com.google.android.gms.common.api;

/**
 * Stand-in for a Play services API token (LocationServices.API), which no package registry
 * serves. It only names the API that LocationService adds to its client.
 */
public final class Api {
}
