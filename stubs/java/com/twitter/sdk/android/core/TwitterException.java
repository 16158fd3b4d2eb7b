/*
 * Stand-in for Twitter Kit (com.twitter.sdk.android.core.TwitterException), written for this
 * project because the SDK cannot be had here. It is only the error type handed to
 * Callback.failure; the other stand-ins never raise it.
 */
package com.twitter.sdk.android.core;

public class TwitterException extends RuntimeException {
}
