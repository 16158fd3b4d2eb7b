/*
 * Holds the process-wide MobileApp configuration in a static field. initializeMobileApp loads it
 * once from a cached file, then from the bundled assets, and finally by downloading it.
 * getMobileApp only returns the field and never loads it, so it returns null until initialization
 * succeeds. logAppActionAsync sends an action log on its own thread.
 */
package com.pelvalia.mobileapilib.Repositories;

import android.content.Context;
import android.os.StrictMode;
import android.util.Log;

import com.google.gson.Gson;
import com.pelvalia.mobileapilib.MobileAPI;
import com.pelvalia.mobileapilib.models.MobileApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class MobileAppRepository {

    /**
     * Shared by every caller in the process; it is set only by initializeMobileApp.
     */
    private static MobileApp _currentApp = null;

    public static MobileApp initializeMobileApp(Context context) throws IOException {
        // Later calls return the stored object without touching any files; if parsing yielded
        // null, the next call reads again.
        if (_currentApp == null) {
            InputStream jsonStream;

            String mobileAppRelativePath = "data/MobileApp.json";

            //First, check if the file exists in the cache.
            String mobileAppCachePath = context.getFilesDir().getPath() + "/" + mobileAppRelativePath;
            File mobileAppFile = new File(mobileAppCachePath);
            if (mobileAppFile.exists()) {
                try {
                    jsonStream = new FileInputStream(mobileAppFile);
                } catch (IOException ex) {
                    // A cached file that cannot be opened is deleted, so the next call falls
                    // through to the assets or a download.
                    mobileAppFile.delete();
                    throw ex;
                }
            } else { //Otherwise, check if the file exists in the assets
                try {
                    jsonStream = context.getAssets().open(mobileAppRelativePath);
                } catch (IOException e) {
                    Log.d("WARNING", "The application's assets folder should contain a data/MobileApp.json file.");

                    // Allow network access on the calling thread so the cache can be populated.
                    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                    // The policy is not restored afterwards, so it stays in effect for the rest of
                    // the calling thread.
                    StrictMode.setThreadPolicy(policy);

                    //Otherwise, try to populate the cache
                    MobileAPI.populateMobileAppCache(context);

                    //And then, try to load from the cache.
                    jsonStream = new FileInputStream(mobileAppCachePath);
                }
            }

            Gson gson = new Gson();
            InputStreamReader jsonReader = new InputStreamReader(jsonStream);
            // fromJsonAndClose closes the stream even when parsing throws.
            _currentApp = BaseRepository.fromJsonAndClose(gson, jsonReader, MobileApp.class);
        }
        return _currentApp;
    }

    public static MobileApp getMobileApp() {
        return _currentApp;
    }

    /**
     * A failed log call is only printed; the caller is not told.
     */
    public static void logAppActionAsync(final String appActionKey) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    MobileAPI.logAppAction(appActionKey);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
