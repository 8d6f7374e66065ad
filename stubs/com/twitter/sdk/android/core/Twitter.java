/*
 * Stand-in for Twitter Kit (com.twitter.sdk.android.core.Twitter), which no registry here serves.
 * A sign-in service with nobody signed in: initializing only records that it happened.
 */
package com.twitter.sdk.android.core;

import android.content.Context;
import android.util.Log;

public final class Twitter {
    private Twitter() {
    }

    public static void initialize(Context context) {
        Log.i("Twitter", "initialize: no Twitter service here, nobody can sign in");
    }
}
