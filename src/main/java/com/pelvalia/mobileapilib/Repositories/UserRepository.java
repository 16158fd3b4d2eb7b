/*
 * Keeps the current user in a static field. The user is loaded once from shared preferences or, if
 * none is stored there, from the live item reader, and a fetched user is saved back to
 * preferences. getCurrentUserAsync does the loading on a background thread and posts no event, so
 * the user becomes visible only through getUserId once that thread has set the field.
 */
package com.pelvalia.mobileapilib.Repositories;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.pelvalia.mobileapilib.models.User;
import com.pelvalia.mobileapilib.models.UserLocation;

import java.io.IOException;
import java.io.InputStreamReader;

public class UserRepository extends BaseRepository {
    /**
     * Volatile so getUserId on another thread sees the user assigned inside the synchronized load.
     */
    private static volatile User _currentUser;
    /**
     * Preference key under which the user is stored as Gson JSON in the default shared
     * preferences.
     */
    private static final String CURRENT_USER_PREF = "com.pelvalia.common.current_user.current_user";


    public static void getCurrentUserAsync (final Context context) {
        Thread thread = new Thread () {
        @Override
            public void run () {
                try {
                    // One load at a time, so a second call waits and then finds the user set.
                    synchronized (UserRepository.class) {
                        if (_currentUser == null) {
                            // Prefer the cached user; fall back to loading it when none is stored
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                            Gson gson = new Gson();
                            String userPref = prefs.getString(CURRENT_USER_PREF, "");
                            _currentUser = gson.fromJson(userPref, User.class);
                            if (_currentUser == null) {
                                InputStreamReader inputStreamReader = getItemReader_Live(context, "User", "User/User.json");

                                User[] users = fromJsonAndClose(gson, inputStreamReader, User[].class);
                                // Only the first user in the returned array is kept. An empty body
                                // or an empty array leaves the user unset.
                                if (users != null && users.length > 0) {
                                    setCurrentUser(context, users[0]);
                                }
                            }
                        }
                    }
                } catch (IOException | JsonParseException eio) {
                    eio.printStackTrace();
                }
            }
        };
        thread.start();
    }

    /**
     * Precondition: getCurrentUserAsync must have finished setting the user. Before that the field
     * is null and this call throws NullPointerException.
     */
    public static String getUserId() {
        return _currentUser.Id;
    }

    /**
     * A missing Address is replaced with an empty UserLocation, so both the saved JSON and the
     * static field hold one. The field is set before the preference write, and apply() stores the
     * preference asynchronously.
     */
    private static void setCurrentUser(Context context, User currentUser) {
        if (currentUser.Address == null) {
            currentUser.Address = new UserLocation();
        }
        _currentUser = currentUser;
        Gson gson = new Gson();
        String currentUserPrefsValue = gson.toJson(currentUser);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putString(CURRENT_USER_PREF, currentUserPrefsValue).apply();
    }

}
