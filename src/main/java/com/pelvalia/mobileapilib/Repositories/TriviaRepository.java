/*
 * Reads the list of trivia sets, builds a navigation menu from it, finds one set by id, and sends
 * response sets to MobileAPI. All reads go through getTriviaSetList, which reads one JSON array
 * with the inherited getItemReader and fromJsonAndClose helpers. getTriviaSets returns the list
 * directly on the caller's thread. The Async methods each start a thread and post their result to
 * the default EventBus; read or parse failures are printed and nothing is posted.
 */
package com.pelvalia.mobileapilib.Repositories;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.pelvalia.mobileapilib.MobileAPI;
import com.pelvalia.mobileapilib.models.NavMenu;
import com.pelvalia.mobileapilib.models.NavMenuItem;
import com.pelvalia.mobileapilib.models.TriviaSet;
import com.pelvalia.mobileapilib.models.TriviaSetResponseSet;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class TriviaRepository extends BaseRepository {
    public TriviaRepository() {
    }

    /**
     * Blocking counterpart to the Async methods: the IOException reaches the caller instead of
     * being printed.
     */
    public static List<TriviaSet> getTriviaSets(Context context) throws IOException {
        return getTriviaSetList(context);
    }

    /**
     * Posts a NavMenu keyed by navMenuKey. Each item's LinkURL holds the set's Id, the value
     * getTriviaSetAsync matches.
     */
    public static void getTriviaSetMenuAsync(final Context context, final String navMenuKey) {
       Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                List<TriviaSet> triviaSetList;
                try {
                    triviaSetList = getTriviaSetList(context);
                    NavMenu navMenu = new NavMenu();
                    navMenu.Key = navMenuKey;
                    navMenu.Items = new ArrayList<NavMenuItem>();
                    for(TriviaSet triviaSet: triviaSetList) {
                        NavMenuItem navMenuItem = new NavMenuItem();
                        navMenu.Items.add(navMenuItem);
                        navMenuItem.Title = triviaSet.Title;
                        navMenuItem.Description = triviaSet.Description;
                        navMenuItem.SortOrder = triviaSet.SortOrder;
                        navMenuItem.Asset = triviaSet.Asset;
                        navMenuItem.LinkURL = triviaSet.Id;
                    }
                    EventBus.getDefault().post(navMenu);
                } catch (IOException | JsonParseException eio) {
                    eio.printStackTrace();
                }
            }
        });
       thread.start();
    }

    /**
     * Matching ignores case and posts only the first set found. When none matches, nothing is
     * posted or logged.
     */
    public static void getTriviaSetAsync(final Context context, final String triviaSetId) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                List<TriviaSet> triviaSetList;
                try {
                    triviaSetList = getTriviaSetList(context);
                    for (TriviaSet triviaSet: triviaSetList) {
                        if (triviaSet.Id.equalsIgnoreCase(triviaSetId)) {
                            EventBus.getDefault().post(triviaSet);
                            return;
                        }
                    }
                } catch (IOException | JsonParseException eio) {
                    eio.printStackTrace();
                }
            }
        });
        thread.start();

    }

    /**
     * Only IOException is caught and no result is posted, so callers cannot tell whether the send
     * worked.
     */
    public static void postTriviaSetResponseSetAsync(final TriviaSetResponseSet triviaSetResponseSet) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    MobileAPI.postTriviaSetResponseSet(triviaSetResponseSet);
                } catch (IOException eio) {
                    eio.printStackTrace();
                }
            }
        });
        thread.start();
    }

    private static List<TriviaSet> getTriviaSetList(Context context) throws IOException{
        InputStreamReader inputStreamReader = getItemReader(context, "TriviaSet","triviasets/triviasets.json");
        Gson gson = new Gson();
        TriviaSet[] triviaSetArray = fromJsonAndClose(gson, inputStreamReader, TriviaSet[].class);
        // The returned list is a fixed-size view of the parsed array, so add and remove throw.
        return Arrays.asList(triviaSetArray);
    }
}
