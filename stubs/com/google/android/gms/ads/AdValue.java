/*
 * Stand-in for Google Mobile Ads (com.google.android.gms.ads.AdValue), which no registry here serves.
 * The paid value of a shown ad; no ad is ever shown here.
 */
package com.google.android.gms.ads;

public interface AdValue {
    int getPrecisionType();

    String getCurrencyCode();

    long getValueMicros();
}
