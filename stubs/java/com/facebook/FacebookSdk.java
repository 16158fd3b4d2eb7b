/*
 * Stand-in for the Facebook Android SDK (com.facebook.FacebookSdk), written for this project
 * because the SDK cannot be had here. Initialising it does nothing: no app id is read and no
 * network is contacted.
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private FacebookSdk() {
    }

    public static void sdkInitialize(Context applicationContext) {
        // nothing to set up in the stand-in
    }
}
