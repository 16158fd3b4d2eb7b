/*
 * Loads a NavMenu by key on a new thread, reading "data/navmenus/<key>.json" from the cache or the
 * bundled assets and otherwise downloading it from "NavMenu/Key/<key>", then posts the menu on
 * EventBus. A read or parse failure is only printed, and nothing is posted.
 */
package com.pelvalia.mobileapilib.Repositories;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.pelvalia.mobileapilib.models.NavMenu;

import java.io.IOException;
import java.io.InputStreamReader;

import org.greenrobot.eventbus.EventBus;

public class MenuRepository extends BaseRepository {


    public static void getMenuAsync(final Context context, final String navMenuKey) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    InputStreamReader jsonReader = getItemReader(context, "NavMenu/Key/" + navMenuKey, "navmenus/" + navMenuKey + ".json");

                    Gson gson = new Gson();
                    EventBus.getDefault().post(fromJsonAndClose(gson, jsonReader, NavMenu.class));
                }
                catch (IOException | JsonParseException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
