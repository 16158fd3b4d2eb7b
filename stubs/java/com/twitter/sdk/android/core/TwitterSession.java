/*
 * Stand-in for Twitter Kit (com.twitter.sdk.android.core.TwitterSession), written for this
 * project because the SDK cannot be had here. It only holds the locally made auth token.
 */
package com.twitter.sdk.android.core;

public class TwitterSession {

    private final TwitterAuthToken _authToken;

    public TwitterSession(TwitterAuthToken authToken) {
        _authToken = authToken;
    }

    public TwitterAuthToken getAuthToken() {
        return _authToken;
    }
}
