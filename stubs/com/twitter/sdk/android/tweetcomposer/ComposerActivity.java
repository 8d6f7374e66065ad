/*
 * Stand-in for Twitter Kit (com.twitter.sdk.android.tweetcomposer.ComposerActivity), which no registry here serves.
 * Only its Builder is used. It needs a signed-in session, which never exists here; the intent it builds is a plain ACTION_SEND of the text to the Twitter app.
 */
package com.twitter.sdk.android.tweetcomposer;

import android.content.Context;
import android.content.Intent;

import com.twitter.sdk.android.core.TwitterSession;

public final class ComposerActivity {
    private ComposerActivity() {
    }

    public static class Builder {
        private String text = "";
        private TwitterSession session;

        public Builder(Context context) {
        }

        public Builder text(String text) {
            this.text = text;
            return this;
        }

        public Builder session(TwitterSession session) {
            this.session = session;
            return this;
        }

        public Intent createIntent() {
            return new Intent(Intent.ACTION_SEND).setPackage("com.twitter.android")
                    .setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
        }
    }
}
