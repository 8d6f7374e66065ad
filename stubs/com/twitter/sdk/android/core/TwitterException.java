/*
 * Stand-in for Twitter Kit (com.twitter.sdk.android.core.TwitterException), which no registry here serves.
 * The error a failed request reports.
 */
package com.twitter.sdk.android.core;

public class TwitterException extends RuntimeException {
    public TwitterException(String message) {
        super(message);
    }
}
