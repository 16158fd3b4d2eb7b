/*
 * Holds the points-earned count set at construction and returns it unchanged.
 */
package com.pelvalia.mobileapilib.eventBusMessages;

public class TriviaSetResponseSetResult {
    private int _pointsEarned;

    public TriviaSetResponseSetResult(int pointsEarned) {
        _pointsEarned = pointsEarned;
    }

    public int getPointsEarned() {
        return _pointsEarned;
    }
}
