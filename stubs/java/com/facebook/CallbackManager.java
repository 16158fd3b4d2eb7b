/*
 * Stand-in for the Facebook Android SDK (com.facebook.CallbackManager), written for this project
 * because the SDK cannot be had here. The stand-in login button and share dialog report their
 * results straight away, so no activity result ever needs to be routed through it.
 */
package com.facebook;

import android.content.Intent;

public class CallbackManager {

    private CallbackManager() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // results are delivered directly by the stand-ins; nothing arrives here
    }

    public static class Factory {

        private Factory() {
        }

        public static CallbackManager create() {
            return new CallbackManager();
        }
    }
}
