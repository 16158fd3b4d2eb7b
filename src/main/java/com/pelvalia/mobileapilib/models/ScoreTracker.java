/*
 * Static process-wide score total, loaded from default SharedPreferences by initialize and
 * refreshed from the MyScore response header; every change is saved and posted as a ScoreChange on
 * the default EventBus. initialize must run first, since saving needs its Context.
 */
package com.pelvalia.mobileapilib.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.net.URLConnection;

import org.greenrobot.eventbus.EventBus;

public class ScoreTracker {
    private static String SCORE_TOTAL_KEY = "ScoreTotal";

    private static int _currentTotal = 0;
    private static int _lastChange = 0;
    private static Context _context;

    public static void initialize(Context context) {
        _context = context;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_context);
        _currentTotal = prefs.getInt(SCORE_TOTAL_KEY, 0);
    }

    public static int getCurrentTotal() {
        return _currentTotal;
    }

    public static int getLastChange() {
        return _lastChange;
    }

    /**
     * Call before the connection connects; URLConnection rejects request properties after that.
     */
    public static void addScoreRequestHeader(URLConnection urlConnection) {
        urlConnection.setRequestProperty("ReturnMyScore", "");
    }

    public static void setCurrentTotal(URLConnection urlConnection) {
        String myScoreHeader = urlConnection.getHeaderField("MyScore");

        // A missing or empty header leaves the score untouched; a non-numeric value makes parseInt
        // throw.
        if(myScoreHeader != null && myScoreHeader.length() > 0) {
            int myScore = Integer.parseInt(myScoreHeader);
            setCurrentTotal(myScore);
        }

    }

    /**
     * Example: total 40, new 55 gives change 15, saves 55 and posts ScoreChange(55, 15); new 30
     * gives change 0 but still saves and posts; an equal score only zeroes the change.
     */
    public static void setCurrentTotal(int newScore) {
        if(newScore == _currentTotal) {
            _lastChange = 0;
        } else {
            if(newScore > _currentTotal) {
                _lastChange = newScore - _currentTotal;
            } else {
                _lastChange = 0;
            }

            _currentTotal = newScore;

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_context);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(SCORE_TOTAL_KEY, _currentTotal);
            editor.apply();

            EventBus.getDefault().post(new ScoreChange(_currentTotal, _lastChange));
        }
    }

}
