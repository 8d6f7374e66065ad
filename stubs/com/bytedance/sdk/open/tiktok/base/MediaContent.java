/*
 * Stand-in for the TikTok OpenSDK (com.bytedance.sdk.open.tiktok.base.MediaContent), which no registry here serves.
 * The media of a share request.
 */
package com.bytedance.sdk.open.tiktok.base;

public class MediaContent {
    public VideoObject mMediaObject;
}
