/*
 * Stand-in for Twitter Kit (com.twitter.sdk.android.core.TwitterAuthConfig), written for this
 * project because the SDK cannot be had here. It just holds the consumer key and secret; nothing
 * is checked against Twitter.
 */
package com.twitter.sdk.android.core;

public class TwitterAuthConfig {

    /** Request code of the Twitter login activity result (the host forwards it to the fragments). */
    public static final int DEFAULT_AUTH_REQUEST_CODE = 140;

    private final String _consumerKey;
    private final String _consumerSecret;

    public TwitterAuthConfig(String consumerKey, String consumerSecret) {
        _consumerKey = consumerKey;
        _consumerSecret = consumerSecret;
    }

    public String getConsumerKey() {
        return _consumerKey;
    }

    public String getConsumerSecret() {
        return _consumerSecret;
    }
}
