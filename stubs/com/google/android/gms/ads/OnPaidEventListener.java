/*
 * Stand-in for Google Mobile Ads (com.google.android.gms.ads.OnPaidEventListener), which no registry here serves.
 * Called when a shown ad earns money; never called here.
 */
package com.google.android.gms.ads;

public interface OnPaidEventListener {
    void onPaidEvent(AdValue adValue);
}
