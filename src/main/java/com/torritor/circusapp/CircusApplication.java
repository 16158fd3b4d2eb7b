/*
 * Application class that creates a Google Analytics tracker and a Facebook app-events logger
 * lazily, on first use. It reports each tracked view to both as a "navigation" event labelled with
 * the tracking id.
 */
package com.torritor.circusapp;

import android.os.Bundle;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.pelvalia.commonlib.PelvaliaApplication;

public class CircusApplication extends PelvaliaApplication {

    private Tracker _googleAnalyticsTracker;
    private AppEventsLogger _facebooklogger;

    /**
     * Synchronized so that callers on different threads share one tracker instead of racing to
     * create two.
     */
    synchronized public Tracker getGoogleAnalyticsTracker() {
        if (_googleAnalyticsTracker == null) {
            // To enable debug logging use: adb shell setprop log.tag.GAv4 DEBUG
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            // Built from the tracker settings in the global_tracker XML resource.
            _googleAnalyticsTracker = analytics.newTracker(R.xml.global_tracker);
        }
        return _googleAnalyticsTracker;
    }

    synchronized public AppEventsLogger getFacebookLogger() {

        if (_facebooklogger == null) {
            // Runs only on the first call: the SDK is initialized before the app is activated and
            // the logger is created.
            FacebookSdk.sdkInitialize(this.getApplicationContext());
            AppEventsLogger.activateApp(this);
            _facebooklogger = AppEventsLogger.newLogger(this);
        }
        return _facebooklogger;
    }


    @Override
    public void trackViewForAnalytics(String trackingId) {
        // Sends a Google Analytics event with category "navigation", action "go_to_view" and the
        // tracking id as label.
        getGoogleAnalyticsTracker().send(new HitBuilders.EventBuilder()
                .setCategory("navigation")
                .setAction("go_to_view")
                .setLabel(trackingId)
                .build());

        // Logs the same id to Facebook as the fb_content_id parameter of a "navigation" event.
        Bundle params = new Bundle();
        params.putString("fb_content_id", trackingId);
        getFacebookLogger().logEvent("navigation", params);
    }


}
