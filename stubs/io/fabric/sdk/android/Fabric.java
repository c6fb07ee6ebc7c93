package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stand-in for the Fabric kit loader, which no package registry serves. Written from its one
 * caller (BaseActivity: Fabric.with(this, new Crashlytics())); no kit is started and no crash
 * report leaves the device.
 */
public class Fabric {

    public static void with(Context context, Object... kits) {
    }
}
