/*
 * Stand-in for the TikTok OpenSDK (com.bytedance.sdk.open.tiktok.TikTokOpenConfig), which no registry here serves.
 * It holds the client key.
 */
package com.bytedance.sdk.open.tiktok;

public class TikTokOpenConfig {
    final String clientKey;

    public TikTokOpenConfig(String clientKey) {
        this.clientKey = clientKey;
    }
}
