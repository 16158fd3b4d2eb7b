/*
 * Carries a metric id and the score array for it, both set once in the constructor; getScores
 * returns that same array, not a copy.
 */
package com.pelvalia.mobileapilib.eventBusMessages;

import com.pelvalia.mobileapilib.models.MetricScore;

public class LeaderboardResponse {

    private String _metricId;
    private MetricScore[] _scores;

    public LeaderboardResponse(String metricId, MetricScore[] scores) {
        _metricId = metricId;
        _scores = scores;
    }

    public String getMetricId() {
        return _metricId;
    }

    public MetricScore[] getScores() {
        return _scores;
    }

}
