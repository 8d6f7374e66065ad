/*
 * Stand-in for Twitter Kit (com.twitter.sdk.android.core.TwitterSession), which no registry here serves.
 * A signed-in user; since nobody can sign in here, none is ever made.
 */
package com.twitter.sdk.android.core;

public interface TwitterSession {
    long getUserId();

    String getUserName();

    TwitterAuthToken getAuthToken();
}
