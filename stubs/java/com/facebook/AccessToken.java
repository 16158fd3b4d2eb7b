/*
 * Stand-in for the Facebook Android SDK (com.facebook.AccessToken), written for this project
 * because the SDK cannot be had here. It only holds the token string that the stand-in
 * LoginButton makes up locally when it is tapped.
 */
package com.facebook;

public class AccessToken {

    private final String _token;

    public AccessToken(String token) {
        _token = token;
    }

    public String getToken() {
        return _token;
    }
}
