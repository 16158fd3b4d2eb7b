/*
 * Stand-in for Twitter Kit (com.twitter.sdk.android.core.Result), written for this project because
 * the SDK cannot be had here. It only carries the data handed to Callback.success.
 */
package com.twitter.sdk.android.core;

public class Result<T> {

    public final T data;

    public Result(T data) {
        this.data = data;
    }
}
