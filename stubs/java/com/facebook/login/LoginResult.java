/*
 * Stand-in for the Facebook Android SDK (com.facebook.login.LoginResult), written for this
 * project because the SDK cannot be had here. It carries the locally made AccessToken from the
 * stand-in LoginButton to the registered FacebookCallback.
 */
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginResult {

    private final AccessToken _accessToken;

    public LoginResult(AccessToken accessToken) {
        _accessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return _accessToken;
    }
}
