/*
 * Stand-in for the TikTok OpenSDK (com.bytedance.sdk.open.tiktok.TikTokOpenApiFactory), which no registry here serves.
 * init keeps the config; the API it creates shares nothing, since TikTok is not installed here.
 */
package com.bytedance.sdk.open.tiktok;

import android.app.Activity;
import android.util.Log;

import com.bytedance.sdk.open.tiktok.api.TikTokOpenApi;

public final class TikTokOpenApiFactory {
    private static final String TAG = "TikTokOpenApiFactory";
    private static TikTokOpenConfig config;

    private TikTokOpenApiFactory() {
    }

    public static synchronized boolean init(TikTokOpenConfig openConfig) {
        config = openConfig;
        return true;
    }

    public static synchronized TikTokOpenApi create(Activity activity) {
        final String clientKey = config == null ? null : config.clientKey;
        return request -> {
            Log.w(TAG, "share (client key " + clientKey + ") not sent: TikTok is not installed");
            return false;
        };
    }
}
