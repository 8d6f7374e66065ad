/*
 * Stand-in for Twitter Kit (com.twitter.sdk.android.core.identity.TwitterAuthClient), which no registry here serves.
 * No Twitter sign-in service is reachable, so authorize reports failure at once and no session is made.
 */
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

public class TwitterAuthClient {
    public void authorize(Activity activity, Callback<TwitterSession> callback) {
        callback.failure(new TwitterException("Twitter sign-in is not available: no Twitter service here"));
    }

    /** Nothing is ever pending, so there is nothing to cancel. */
    public void cancelAuthorize() {
    }

    /** No sign-in screen is ever started, so no result belongs to this client. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
