/*
 * Stand-in for Google Mobile Ads (com.google.android.gms.ads.ResponseInfo), which no registry here serves.
 * Which network served an ad; no ad is ever served here.
 */
package com.google.android.gms.ads;

public interface ResponseInfo {
    String getMediationAdapterClassName();
}
