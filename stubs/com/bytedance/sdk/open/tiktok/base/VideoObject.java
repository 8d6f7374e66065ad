/*
 * Stand-in for the TikTok OpenSDK (com.bytedance.sdk.open.tiktok.base.VideoObject), which no registry here serves.
 * The video paths (content URIs) of a share request.
 */
package com.bytedance.sdk.open.tiktok.base;

import java.util.ArrayList;

public class VideoObject {
    public ArrayList<String> mVideoPaths;
}
