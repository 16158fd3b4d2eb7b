package com.torritor.circusapp;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Registers geofences as proximity alerts and also receives those alerts. Each action of a
 * triggered geofence is re-sent as a local NOTIFICATION_INTENT broadcast.
 */
public class GeoFenceTransponder extends BroadcastReceiver {
    public static final String PROXIMITY_ALERT_INTENT = "com.pelvalia.ProximityAlert";
    public static final String NOTIFICATION_INTENT = "com.pelvalia.proximity.NOTIFICATION_INTENT";
    public static final String NOTIFICATION_INTENT_EXTRA_ACTION = "action";
    public static final String NOTIFICATION_INTENT_EXTRA_GEOFENCE_ID = "geofence-id";
    public static final String NOTIFICATION_INTENT_EXTRA_DIRECTION = "direction";
    public static final String DIRECTION_ENTERED = "ENTERED";
    public static final String DIRECTION_EXITED = "EXITED";

    /**
     * Intent Extra parameters.
     */
    private static final String ALERT_INTENT_EXTRA_GEOFENCE_ID = "geofence-id";
    /**
     * Preference key holding the id of the last geofence entered, read back by
     * getMostRecentGeofenceId.
     */
    private static final String MOST_RECENT_GEOFENCE = "MobileGeoFenceId";

    private static final String ALERT_INTENT_EXTRA_ON_ENTER_ACTIONS = "on-enter-actions";
    private static final String ALERT_INTENT_EXTRA_ON_EXIT_ACTIONS = "on-exit-actions";

    /**
     * Maintains a list of the current geofences that we are subscribed to, so that the same
     * geofence is not registered for alerts more than once.
     */
    private static final List<String> _geoFenceAlerts = new ArrayList<>();

    /**
     * This method is responsible for registering the device for alerts for a list of
     * GeoFences.
     * @param context The android context to run from.
     * @param geoFences
     */
    public static void registerForAlerts(Context context, List<GeoFence> geoFences) {
        Log.d("PelvaliaProx","Registering for GeoFence proximity alerts.");
        List<String> addedToAlerts = new ArrayList<>();
        //Register each item for proximity alerts.
        for (GeoFence geo : geoFences) {
            //If the geofence hasn't yet been registered, attempt to register it for alerts.
            if (!_geoFenceAlerts.contains(geo.Id)) {
                //Mark the geofence as registered for alerts.
                _geoFenceAlerts.add(geo.Id);
                //Create the intent to fire the broadcast receiver.

                Intent intent = new Intent(PROXIMITY_ALERT_INTENT);
                intent.putExtra(ALERT_INTENT_EXTRA_GEOFENCE_ID, geo.Id);
                // The action arrays travel as JSON text and are parsed back into JSONArray objects
                // in onReceive.
                intent.putExtra(ALERT_INTENT_EXTRA_ON_ENTER_ACTIONS, new JSONArray(geo.OnEnter).toString());
                intent.putExtra(ALERT_INTENT_EXTRA_ON_EXIT_ACTIONS, new JSONArray(geo.OnExit).toString());
                //Get the pending intent so that we can send it to the manager.
                //Each geofence gets its own request code so its extras are not overwritten by another one.
                PendingIntent pi = PendingIntent.getBroadcast(context, _geoFenceAlerts.size(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

                //Attempt to register for proximity alert.
                try {
                    LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                    // An expiration of -1 means the alert never expires. Radius is in meters, as
                    // LocationManager expects.
                    locationManager.addProximityAlert(geo.Latitude, geo.Longitude, geo.Radius, -1, pi);
                } catch (SecurityException sec) {
                    // Without location permission the alert is not added. The id leaves
                    // _geoFenceAlerts, so a later call registers this geofence again.
                    sec.printStackTrace();
                    _geoFenceAlerts.remove(geo.Id);
                }
            }
        }
    }

    //This method executes when a geofence is triggered, and is responsible for sending notifications based on what occurs.
    @Override
    public void onReceive(Context context, Intent intent) {
        // "entering" is the key LocationManager uses for proximity transitions. A missing extra
        // defaults to false, so it is handled as an exit.
        Boolean entering = intent.getBooleanExtra("entering", false);
        String geofenceId = intent.getStringExtra(ALERT_INTENT_EXTRA_GEOFENCE_ID);

        // Arguments are the direction flag first, then the id, e.g. "Transitioning geofence true:
        // 12."
        Log.d("PelvaliaProx", String.format("Transitioning geofence %s: %s.", entering, geofenceId));
        try{
            //If the user is entering the geofence, execute the actions associated with entering.
            if (entering) {
                //Save in preferences the most recent geofence entered.
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                //Set the most recent geofence; ensure that we update to the most recent.
                prefs.edit().putString(MOST_RECENT_GEOFENCE, geofenceId).apply();

                //Send all notifications that the user entered the geofence.
                sendNotifications(context, geofenceId, DIRECTION_ENTERED, new JSONArray(intent.getStringExtra(ALERT_INTENT_EXTRA_ON_ENTER_ACTIONS)));
                //Log that we entered the geofence.
                GeoFenceRepository.logGeoFenceEntered(context, geofenceId);
            }
            //If the user is exiting the geofence, execute the actions associated with exiting.
            else {
                //Send all notifications that the user exited the geofence.
                sendNotifications(context, geofenceId, DIRECTION_EXITED, new JSONArray(intent.getStringExtra(ALERT_INTENT_EXTRA_ON_EXIT_ACTIONS)));
                //Log that we exited the geofence.
                GeoFenceRepository.logGeoFenceExited(context, geofenceId);
            }

        }
        catch(JSONException e){
            // A malformed action string stops the rest of the branch: no notifications and no
            // repository log. On entry the most recent geofence has already been saved by then.
            e.printStackTrace();
        }
    }

    /**
     * Returns "" when no geofence has been entered since the preference was last cleared.
     */
    public static String getMostRecentGeofenceId(Context context) {
        //Read from preferences the most recent geofence entered.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString(MOST_RECENT_GEOFENCE, "");
    }

    /**
     * Sends one local broadcast per action, with the geofence id and direction attached. An empty
     * array sends nothing. Only receivers registered through LocalBroadcastManager for
     * NOTIFICATION_INTENT get these.
     */
    private void sendNotifications(Context context, String geoFenceId, String direction, JSONArray actions)
    {
        /*
        For each of the actions that will happen, we will send a local broadcast in order to let the service
        determine actions pending.
         */
        for(int i = 0; i < actions.length(); i++)
        {
            try {
                String action = actions.getString(i);
                Intent intent = new Intent(context.getApplicationContext(), GeoFenceTransponder.class);
                intent.setAction(NOTIFICATION_INTENT);
                intent.putExtra(NOTIFICATION_INTENT_EXTRA_GEOFENCE_ID, geoFenceId);
                intent.putExtra(NOTIFICATION_INTENT_EXTRA_DIRECTION, direction);
                intent.putExtra(NOTIFICATION_INTENT_EXTRA_ACTION, action);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }catch(JSONException ex) {
                // One unreadable element is skipped; the remaining actions are still sent.
                ex.printStackTrace();
            }
        }
    }
}
