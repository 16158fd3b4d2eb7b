/*
 * Loads the geofence list on a new background thread for each call. It reads the live GeoFence
 * item, parses it as a JSON array with Gson, and posts a GeoFencesResult wrapping the list on the
 * default EventBus for subscribers. It also logs geofence entries and exits as app actions named
 * from the fence id.
 */
package com.torritor.circusapp;

import android.content.Context;

import com.google.gson.Gson;
import com.pelvalia.mobileapilib.Repositories.BaseRepository;
import com.pelvalia.mobileapilib.Repositories.MobileAppRepository;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;

public class GeoFenceRepository extends BaseRepository {

    public static void getGeoFenceListAsync(final Context context) {
        // Each call starts a new thread, so the caller never blocks and the result is delivered
        // only through the bus.
        new Thread() {
            @Override
            public void run() {
                try {
                    InputStreamReader reader = getItemReader_Live(context, "GeoFence", "GeoFence/GeoFences.json");

                    Gson gson = new Gson();
                    // Gson maps each JSON object onto GeoFence by field name.
                    GeoFence[] geoFences = gson.fromJson(reader, GeoFence[].class);

                    reader.close();

                    GeoFencesResult result = new GeoFencesResult(Arrays.asList(geoFences));
                    EventBus.getDefault().post(result);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    public static void logGeoFenceEntered(Context context, String geoFenceId) {
        logGeoFenceTransition(context, geoFenceId, "Entered");
    }

    public static void logGeoFenceExited(Context context, String geoFenceId) {
        logGeoFenceTransition(context, geoFenceId, "Exited");
    }

    private static void logGeoFenceTransition(Context context, String geoFenceId, String action) {
        // For example, fence id "12" with action "Entered" logs "GeoFence_12_Entered".
        MobileAppRepository.logAppActionAsync("GeoFence_" + geoFenceId + "_" + action);
    }
}
