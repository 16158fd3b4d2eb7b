/*
 * Stand-in for Google Analytics for Android (com.google.android.gms.analytics.GoogleAnalytics),
 * written for this project because the SDK cannot be had here. It only hands out stand-in
 * Trackers, which log hits locally instead of sending them.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics _instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (_instance == null) {
            _instance = new GoogleAnalytics();
        }
        return _instance;
    }

    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
