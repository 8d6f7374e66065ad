/*
 * Stand-in for the AppsFlyer attribution SDK (com.appsflyer.AppsFlyerLib), which no registry here
 * serves. It keeps the settings it is given and logs each event; nothing is sent anywhere, and the
 * conversion listener is never called because there is no attribution service.
 */
package com.appsflyer;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class AppsFlyerLib {
    private static final String TAG = "AppsFlyerLib";
    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    private String devKey;
    private String customerUserId;
    private AppsFlyerConversionListener conversionListener;
    private int minTimeBetweenSessions;
    private boolean started;
    private boolean stopped;

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    public synchronized void setCustomerUserId(String id) {
        customerUserId = id;
    }

    public synchronized AppsFlyerLib init(String key, AppsFlyerConversionListener listener, Context context) {
        devKey = key;
        conversionListener = listener;
        return this;
    }

    public synchronized void start(Context context) {
        if (devKey == null) {
            Log.w(TAG, "start before init");
            return;
        }
        started = true;
        stopped = false;
        Log.i(TAG, "start customerUserId=" + customerUserId);
    }

    public synchronized void stop(boolean shouldStop, Context context) {
        stopped = shouldStop;
        Log.i(TAG, "stop " + shouldStop);
    }

    public synchronized void setMinTimeBetweenSessions(int seconds) {
        minTimeBetweenSessions = seconds;
    }

    public synchronized void logEvent(Context context, String eventName, Map<String, Object> eventValues) {
        if (!started || stopped) {
            Log.w(TAG, "logEvent while not started, dropped: " + eventName + " " + eventValues);
            return;
        }
        Log.i(TAG, "logEvent " + eventName + " " + eventValues + " (not sent)");
    }
}
