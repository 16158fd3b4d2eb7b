/*
 * Stand-in for Twitter Kit's TweetComposer (com.twitter.sdk.android.tweetcomposer.TweetComposer),
 * written for this project because the SDK cannot be had here. Showing a composer opens nothing
 * and posts nothing: it keeps the text it was given in the static field lastComposedText.
 */
package com.twitter.sdk.android.tweetcomposer;

import android.content.Context;

public class TweetComposer {

    /** The text of the most recently shown composer, for tests. */
    public static volatile String lastComposedText;

    public TweetComposer() {
    }

    public static class Builder {

        private String _text;

        public Builder(Context context) {
            // nothing is ever shown on screen, so the context is not kept
        }

        public Builder text(String text) {
            _text = text;
            return this;
        }

        public void show() {
            lastComposedText = _text;
        }
    }
}
