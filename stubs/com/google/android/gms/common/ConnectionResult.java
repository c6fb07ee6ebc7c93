package com.google.android.gms.common;

/**
 * Stand-in for the Play services connection failure, which no package registry serves.
 * Written from LocationService (getErrorCode in onConnectionFailed).
 */
public class ConnectionResult {

    /** The location service the client stands for is missing on this device. */
    public static final int SERVICE_MISSING = 1;

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
