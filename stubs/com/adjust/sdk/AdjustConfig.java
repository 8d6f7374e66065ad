/*
 * Stand-in for the Adjust SDK's configuration (com.adjust.sdk.AdjustConfig, v4 API), which no
 * registry here serves. It only keeps the values it is given.
 */
package com.adjust.sdk;

import android.content.Context;

public class AdjustConfig {
    public static final String ENVIRONMENT_SANDBOX = "sandbox";
    public static final String ENVIRONMENT_PRODUCTION = "production";

    final Context context;
    final String appToken;
    final String environment;
    String defaultTracker;
    long[] appSecret;
    OnAttributionChangedListener onAttributionChangedListener;

    public AdjustConfig(Context context, String appToken, String environment) {
        this.context = context;
        this.appToken = appToken;
        this.environment = environment;
    }

    public void setDefaultTracker(String defaultTracker) {
        this.defaultTracker = defaultTracker;
    }

    public void setAppSecret(long secretId, long info1, long info2, long info3, long info4) {
        this.appSecret = new long[] {secretId, info1, info2, info3, info4};
    }

    /**
     * This stub only stores the listener and no stub code calls it, whereas the real Adjust SDK
     * calls it when attribution changes.
     */
    public void setOnAttributionChangedListener(OnAttributionChangedListener listener) {
        this.onAttributionChangedListener = listener;
    }

    @Override
    public String toString() {
        return "AdjustConfig(appToken=" + appToken + ", environment=" + environment
                + ", defaultTracker=" + defaultTracker + ", appSecret=" + (appSecret != null) + ")";
    }
}
