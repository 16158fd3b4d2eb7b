/*
 * Wraps a score array set at construction; getScores returns that same array reference.
 */
package com.pelvalia.mobileapilib.eventBusMessages;

import com.pelvalia.mobileapilib.models.MetricScore;

public class MyScoresResponse {

    private MetricScore[] _scores;

    public MyScoresResponse(MetricScore[] scores) {
        _scores = scores;
    }

    public MetricScore[] getScores() {
        return _scores;
    }

}
