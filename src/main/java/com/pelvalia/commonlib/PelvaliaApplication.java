/*
 * Base Application whose subclasses implement analytics tracking for named views.
 */
package com.pelvalia.commonlib;

import android.app.Application;

public abstract class PelvaliaApplication extends Application {

    public abstract void trackViewForAnalytics(String viewName);
}
