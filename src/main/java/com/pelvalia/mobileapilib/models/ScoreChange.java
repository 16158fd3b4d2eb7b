/*
 * Posted by ScoreTracker with the new total and the increase, which is zero when the score
 * dropped.
 */
package com.pelvalia.mobileapilib.models;

public class ScoreChange {
    private int _newScore;
    private int _change;

    public ScoreChange(int newScore, int change) {
        _newScore = newScore;
        _change = change;
    }

    public int getNewScore() {
        return _newScore;
    }

    public int getChange() {
        return _change;
    }

}
