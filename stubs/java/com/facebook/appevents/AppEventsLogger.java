/*
 * Stand-in for the Facebook Android SDK (com.facebook.appevents.AppEventsLogger), written for this
 * project because the SDK cannot be had here. Events are not sent anywhere: each one is written
 * to android.util.Log (tag "AnalyticsStandIn") and kept in the static list loggedEvents.
 */
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AppEventsLogger {

    private static final String TAG = "AnalyticsStandIn";

    /** Every event logged through any AppEventsLogger, oldest first. */
    public static final List<Event> loggedEvents = new CopyOnWriteArrayList<Event>();

    private AppEventsLogger() {
    }

    public static void activateApp(Context context) {
        // nothing to activate in the stand-in
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName, Bundle parameters) {
        Log.i(TAG, "Facebook event " + eventName + " " + parameters);
        loggedEvents.add(new Event(eventName, parameters));
    }

    /** One logged event: its name and the parameters it was logged with. */
    public static final class Event {

        public final String name;
        public final Bundle parameters;

        Event(String name, Bundle parameters) {
            this.name = name;
            this.parameters = parameters;
        }
    }
}
