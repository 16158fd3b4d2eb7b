/*
 * Stand-in for the Facebook Android SDK (com.facebook.FacebookException), written for this
 * project because the SDK cannot be had here. It is only the error type handed to
 * FacebookCallback.onError; the other stand-ins never raise it.
 */
package com.facebook;

public class FacebookException extends RuntimeException {
}
