/*
 * Stand-in for Google Mobile Ads (com.google.android.gms.ads.rewarded.ServerSideVerificationOptions), which no registry here serves.
 * The user id and custom data a rewarded ad would pass to the reward verification callback.
 */
package com.google.android.gms.ads.rewarded;

public class ServerSideVerificationOptions {
    private final String userId;
    private final String customData;

    private ServerSideVerificationOptions(Builder builder) {
        userId = builder.userId;
        customData = builder.customData;
    }

    @Override
    public String toString() {
        return "ServerSideVerificationOptions(" + userId + ", " + customData + ")";
    }

    public static class Builder {
        private String userId = "";
        private String customData = "";

        public Builder setUserId(String userId) {
            this.userId = userId;
            return this;
        }

        public Builder setCustomData(String customData) {
            this.customData = customData;
            return this;
        }

        public ServerSideVerificationOptions build() {
            return new ServerSideVerificationOptions(this);
        }
    }
}
