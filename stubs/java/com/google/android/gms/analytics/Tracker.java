/*
 * Stand-in for Google Analytics for Android (com.google.android.gms.analytics.Tracker), written
 * for this project because the SDK cannot be had here. Hits are not sent anywhere: each one is
 * written to android.util.Log (tag "AnalyticsStandIn") and kept in the static list sentHits.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class Tracker {

    private static final String TAG = "AnalyticsStandIn";

    /** Every hit sent through any Tracker, oldest first. */
    public static final List<Map<String, String>> sentHits = new CopyOnWriteArrayList<Map<String, String>>();

    Tracker() {
    }

    public void send(Map<String, String> params) {
        Log.i(TAG, "Google Analytics hit " + params);
        sentHits.add(Collections.unmodifiableMap(new HashMap<String, String>(params)));
    }
}
