/*
 * Stand-in for Google Mobile Ads (com.google.android.gms.ads.AdRequest), which no registry here serves.
 * A request carries nothing here.
 */
package com.google.android.gms.ads;

public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
