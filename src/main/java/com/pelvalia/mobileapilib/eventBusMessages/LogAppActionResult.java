/*
 * Pairs an app action key with the points earned for it, both fixed by the constructor and only
 * readable afterwards.
 */
package com.pelvalia.mobileapilib.eventBusMessages;

public class LogAppActionResult {

    private String _appActionKey;
    private int _pointsEarned;

    public LogAppActionResult(String appActionKey, int pointsEarned) {
        _appActionKey = appActionKey;
        _pointsEarned = pointsEarned;
    }

    public String getAppActionKey() {
        return  _appActionKey;
    }

    public int getPointsEarned() {
        return _pointsEarned;
    }
}
