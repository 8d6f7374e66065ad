/*
 * Stand-in for the Adjust attribution SDK (com.adjust.sdk.Adjust, v4 API), which no registry here
 * serves. It keeps the configuration and logs each event; nothing is sent anywhere.
 */
package com.adjust.sdk;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Adjust {
    private static final String TAG = "Adjust";
    private static AdjustConfig config;
    private static final Map<String, String> sessionCallbackParameters = new LinkedHashMap<>();

    private Adjust() {
    }

    public static synchronized void onCreate(AdjustConfig adjustConfig) {
        config = adjustConfig;
        Log.i(TAG, "onCreate " + adjustConfig);
    }

    /** No session is measured, so the activity lifecycle calls have nothing to do. */
    public static void onResume() {
    }

    public static void onPause() {
    }

    public static synchronized void addSessionCallbackParameter(String key, String value) {
        sessionCallbackParameters.put(key, value);
    }

    public static synchronized void trackEvent(AdjustEvent event) {
        if (config == null) {
            Log.w(TAG, "trackEvent before onCreate, dropped: " + event);
            return;
        }
        Log.i(TAG, "trackEvent " + event + " session=" + sessionCallbackParameters + " (not sent)");
    }
}
