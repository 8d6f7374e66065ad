/*
 * Stand-in for Google Mobile Ads (com.google.android.gms.ads.FullScreenContentCallback), which no registry here serves.
 * Callbacks of a shown full-screen ad; no ad is ever shown here.
 */
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
    public void onAdShowedFullScreenContent() {
    }

    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }
}
