/*
 * Stand-in for the TikTok OpenSDK (com.bytedance.sdk.open.tiktok.share.Share), which no registry here serves.
 * A share request.
 */
package com.bytedance.sdk.open.tiktok.share;

import com.bytedance.sdk.open.tiktok.base.MediaContent;

public final class Share {
    private Share() {
    }

    public enum Format {
        DEFAULT
    }

    public static class Request {
        public Format mShareFormat;
        public MediaContent mMediaContent;
        public String callerLocalEntry;
    }
}
