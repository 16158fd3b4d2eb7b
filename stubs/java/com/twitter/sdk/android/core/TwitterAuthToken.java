/*
 * Stand-in for Twitter Kit (com.twitter.sdk.android.core.TwitterAuthToken), written for this
 * project because the SDK cannot be had here. It holds the token and secret that the stand-in
 * TwitterLoginButton makes up locally.
 */
package com.twitter.sdk.android.core;

public class TwitterAuthToken {

    public final String token;
    public final String secret;

    public TwitterAuthToken(String token, String secret) {
        this.token = token;
        this.secret = secret;
    }
}
