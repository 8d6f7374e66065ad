/*
 * Stand-in for Twitter Kit (com.twitter.sdk.android.core.Callback), which no registry here serves.
 * The outcome of a Twitter Kit request.
 */
package com.twitter.sdk.android.core;

public abstract class Callback<T> {
    public abstract void success(Result<T> result);

    public abstract void failure(TwitterException exception);
}
