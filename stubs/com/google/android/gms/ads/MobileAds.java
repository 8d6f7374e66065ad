/*
 * Stand-in for Google Mobile Ads (com.google.android.gms.ads.MobileAds), which no registry here serves.
 * There is no ad service to start.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public final class MobileAds {
    private MobileAds() {
    }

    public static void initialize(Context context) {
        Log.i("MobileAds", "initialize: no ad service here, every load will fail");
    }
}
