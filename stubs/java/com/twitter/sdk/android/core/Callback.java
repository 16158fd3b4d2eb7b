/*
 * Stand-in for Twitter Kit (com.twitter.sdk.android.core.Callback), written for this project
 * because the SDK cannot be had here. The stand-in TwitterLoginButton calls success at once
 * instead of waiting for Twitter.
 */
package com.twitter.sdk.android.core;

public abstract class Callback<T> {

    public abstract void success(Result<T> result);

    public abstract void failure(TwitterException exception);
}
