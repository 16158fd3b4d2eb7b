/*
 * Stand-in for the Facebook Android SDK (com.facebook.FacebookCallback), written for this project
 * because the SDK cannot be had here. The login button and share dialog stand-ins call onSuccess
 * at once instead of waiting for Facebook.
 */
package com.facebook;

public interface FacebookCallback<RESULT> {

    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
