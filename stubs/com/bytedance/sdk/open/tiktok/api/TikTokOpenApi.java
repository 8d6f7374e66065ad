/*
 * Stand-in for the TikTok OpenSDK (com.bytedance.sdk.open.tiktok.api.TikTokOpenApi), which no registry here serves.
 * The share entry point.
 */
package com.bytedance.sdk.open.tiktok.api;

import com.bytedance.sdk.open.tiktok.share.Share;

public interface TikTokOpenApi {
    boolean share(Share.Request request);
}
