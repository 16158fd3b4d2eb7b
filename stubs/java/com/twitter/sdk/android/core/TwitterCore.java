/*
 * Stand-in for Twitter Kit (com.twitter.sdk.android.core.TwitterCore), written for this project
 * because the SDK cannot be had here. As a kit handed to Fabric.with it only keeps its auth
 * config.
 */
package com.twitter.sdk.android.core;

public class TwitterCore {

    private final TwitterAuthConfig _authConfig;

    public TwitterCore(TwitterAuthConfig authConfig) {
        _authConfig = authConfig;
    }

    public TwitterAuthConfig getAuthConfig() {
        return _authConfig;
    }
}
