/*
 * Loads one poll and turns its questions into a navigation menu, and sends poll responses, each on
 * a new thread. getPollMenuAsync reads the poll through getPoll, which uses the inherited
 * getItemReader and fromJsonAndClose helpers, and posts the resulting NavMenu to the default
 * EventBus. Read or parse failures are printed and nothing is posted. postPollResponseAsync hands
 * the response to MobileAPI and posts nothing back.
 */
package com.pelvalia.mobileapilib.Repositories;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.pelvalia.mobileapilib.MobileAPI;
import com.pelvalia.mobileapilib.models.NavMenu;
import com.pelvalia.mobileapilib.models.NavMenuItem;
import com.pelvalia.mobileapilib.models.Poll;
import com.pelvalia.mobileapilib.models.PollQuestion;
import com.pelvalia.mobileapilib.models.PollResponse;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class PollRepository extends BaseRepository{
    public PollRepository() {
    }

    /**
     * The menu takes its Key from pollKey and its header fields from the poll, with one item per
     * question in the poll's order.
     */
    public static void getPollMenuAsync(final Context context, final String pollKey) {

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Poll poll;
                try {
                    poll = getPoll(context, pollKey);
                    NavMenu navMenu = new NavMenu();
                    navMenu.Key = pollKey;
                    navMenu.Title = poll.Title;
                    navMenu.Description = poll.Description;
                    navMenu.SortOrder = poll.SortOrder;
                    navMenu.HeaderAsset = poll.HeaderAsset;
                    navMenu.Items = new ArrayList<NavMenuItem>();
                    for (PollQuestion pollQuestion: poll.Questions) {
                        NavMenuItem navMenuItem = new NavMenuItem();
                        navMenu.Items.add(navMenuItem);
                        // Title and Description both show the question template's Label, so the
                        // item has no separate description text.
                        navMenuItem.Title = pollQuestion.QuestionTemplate.Label;
                        navMenuItem.Description = pollQuestion.QuestionTemplate.Label;
                        navMenuItem.SortOrder = pollQuestion.SortOrder;
                        navMenuItem.Asset = pollQuestion.Asset;
                        Gson gson = new Gson();
                        // The whole question is serialized as JSON into LinkURL, so a receiver can
                        // rebuild the PollQuestion with Gson from the item alone.
                        navMenuItem.LinkURL = gson.toJson(pollQuestion);
                    }
                    EventBus.getDefault().post(navMenu);
                } catch (IOException | JsonParseException eio) {
                    eio.printStackTrace();
                }
            }
        });
        thread.start();
    }

    public static void postPollResponseAsync(final PollResponse pollResponse) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Only IOException is caught here. Callers get no confirmation event, so
                    // success and failure look the same to them.
                    MobileAPI.postPollResponse(pollResponse);
                } catch (IOException eio) {
                    eio.printStackTrace();
                }
            }
        });
        thread.start();
    }

    private static Poll getPoll(Context context, String pollKey) throws IOException {
        InputStreamReader inputStreamReader = getItemReader(context, "Poll/Key/" + pollKey,"polls/" + pollKey + ".json");
        Gson gson = new Gson();
        return fromJsonAndClose(gson, inputStreamReader, Poll.class);
    }

}
