/*
 * Stand-in for the Adjust SDK's event (com.adjust.sdk.AdjustEvent, v4 API), which no registry here
 * serves. It holds what the caller sets so that Adjust.trackEvent can log it.
 */
package com.adjust.sdk;

import java.util.LinkedHashMap;
import java.util.Map;

public class AdjustEvent {
    final String eventToken;
    final Map<String, String> callbackParameters = new LinkedHashMap<>();
    Double revenue;
    String currency;
    String orderId;

    public AdjustEvent(String eventToken) {
        this.eventToken = eventToken;
    }

    public void addCallbackParameter(String key, String value) {
        callbackParameters.put(key, value);
    }

    public void setRevenue(double revenue, String currency) {
        this.revenue = revenue;
        this.currency = currency;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    @Override
    public String toString() {
        return "AdjustEvent(token=" + eventToken + ", params=" + callbackParameters
                + (revenue != null ? ", revenue=" + revenue + " " + currency : "")
                + (orderId != null ? ", orderId=" + orderId : "") + ")";
    }
}
