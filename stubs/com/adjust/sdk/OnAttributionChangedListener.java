/*
 * Stand-in for the Adjust SDK's attribution listener (com.adjust.sdk.OnAttributionChangedListener),
 * which no registry here serves. With no attribution service it is kept but never called.
 */
package com.adjust.sdk;

public interface OnAttributionChangedListener {
    void onAttributionChanged(AdjustAttribution attribution);
}
