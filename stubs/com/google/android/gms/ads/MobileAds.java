package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for the Google Mobile Ads SDK entry point, which no package registry serves.
 * Written from its one caller (ActivityCamera); this build shows no ads, so there is nothing
 * to start.
 */
public class MobileAds {

    public static void initialize(Context context, String applicationId) {
    }
}
