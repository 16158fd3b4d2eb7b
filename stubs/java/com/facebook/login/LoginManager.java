/*
 * Stand-in for the Facebook Android SDK (com.facebook.login.LoginManager), written for this
 * project because the SDK cannot be had here. The stand-in keeps no session, so logging out
 * does nothing.
 */
package com.facebook.login;

public class LoginManager {

    private static final LoginManager INSTANCE = new LoginManager();

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void logOut() {
        // no session is kept by the stand-in
    }
}
