package com.crashlytics.android;

/**
 * Stand-in for the Crashlytics crash-reporting kit, which no package registry serves. Written
 * from its one caller (BaseActivity, which hands a new instance to Fabric.with); it reports
 * nothing.
 */
public class Crashlytics {
}
