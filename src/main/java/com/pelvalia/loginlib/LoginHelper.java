/*
 * Static helpers that keep MobileAPI's token in step with the "access_token" preference.
 */
package com.pelvalia.loginlib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.pelvalia.mobileapilib.MobileAPI;

public final class LoginHelper {

    private LoginHelper(){
        
    }

    /**
     * Also loads the stored token, or null, into MobileAPI as a side effect; true whenever a value
     * is stored.
     */
    public static boolean IsUserLoggedIn(Context context){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String tokenValue = prefs.getString("access_token", null);

        MobileAPI.setTokenValue(tokenValue);
        return tokenValue != null;
    }

    @SuppressLint("CommitPrefEdits")
    public static void LogOut(Context context){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String environment = prefs.getString("Environment", "Prod");
        prefs.edit().clear().commit();

        if(!environment.equals("Prod")) {
            prefs.edit().putString("Environment", environment).apply();
        }
        MobileAPI.setTokenValue(null);

        //clean up any cached data held by MobileAPI
        MobileAPI.clearCache(context);
    }
}
