/*
 * Fetches score data on a new thread for each call. Every method reads through getItemReader_Live,
 * which refreshes the local copy from the server before each read and falls back to an existing
 * cached or bundled file. Three methods post response messages on EventBus, while
 * getMyTotalScoreAsync stores the total in ScoreTracker and posts nothing. An IOException or
 * JsonParseException is only printed.
 */
package com.pelvalia.mobileapilib.Repositories;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.pelvalia.mobileapilib.eventBusMessages.DailyLeaderboardResponse;
import com.pelvalia.mobileapilib.eventBusMessages.LeaderboardResponse;
import com.pelvalia.mobileapilib.eventBusMessages.MyScoresResponse;
import com.pelvalia.mobileapilib.models.MetricScore;
import com.pelvalia.mobileapilib.models.ScoreTracker;

import java.io.IOException;
import java.io.InputStreamReader;

import org.greenrobot.eventbus.EventBus;

public class MetricRepository extends BaseRepository {


    public static void getMyScoresAsync(final Context context) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    // The path "Metric/MyScores" is the same for every metric, so one cached file
                    // holds the user's scores.
                    InputStreamReader jsonReader = getItemReader_Live(context,
                            "Metric/MyScores",
                            "metrics/MyScores.json");

                    Gson gson = new Gson();
                    MetricScore[] myScores = fromJsonAndClose(gson, jsonReader, MetricScore[].class);

                    EventBus.getDefault().post(new MyScoresResponse(myScores));
                } catch (IOException | JsonParseException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    public static void getMyTotalScoreAsync(final Context context) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    // Requires MobileAppRepository.initializeMobileApp to have succeeded first;
                    // before that getMobileApp returns null, and the field access throws
                    // NullPointerException, which these catches do not handle.
                    InputStreamReader jsonReader = getItemReader_Live(context,
                            "Metric/" + MobileAppRepository.getMobileApp().PrimaryMetricId + "/MyScore",
                            "metrics/MyTotalScore.json");

                    Gson gson = new Gson();
                    MetricScore myScore = fromJsonAndClose(gson, jsonReader, MetricScore.class);

                    // Gson returns null for empty input, so an empty response resets the stored
                    // total to 0.
                    if (myScore == null) {
                        ScoreTracker.setCurrentTotal(0);
                    }
                    else {
                        ScoreTracker.setCurrentTotal(myScore.Total);
                    }
                } catch (IOException | JsonParseException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    public static void getLeaderboardAsync(final Context context, final String metricId) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    // The metricId goes into both the URL and the file name, so for "7" the server
                    // path is "Metric/7/Leaderboard" and the local file is
                    // "data/metrics/Leaderboard7.json", one per metric.
                    InputStreamReader jsonReader = getItemReader_Live(context,
                            "Metric/" + metricId + "/Leaderboard",
                            "metrics/Leaderboard" + metricId + ".json");

                    Gson gson = new Gson();
                    MetricScore[] leaders = fromJsonAndClose(gson, jsonReader, MetricScore[].class);

                    EventBus.getDefault().post(new LeaderboardResponse(metricId, leaders));
                } catch (IOException | JsonParseException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    public static void getDailyLeaderboardAsync(final Context context, final String metricId) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    // Daily boards use their own "DailyLeaderboard" file name, so they do not
                    // overwrite the overall leaderboard's cached file.
                    InputStreamReader jsonReader = getItemReader_Live(context,
                            "Metric/" + metricId + "/DailyLeaderboard",
                            "metrics/DailyLeaderboard" + metricId + ".json");

                    Gson gson = new Gson();
                    MetricScore[] leaders = fromJsonAndClose(gson, jsonReader, MetricScore[].class);

                    EventBus.getDefault().post(new DailyLeaderboardResponse(metricId, leaders));
                } catch (IOException | JsonParseException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

}
