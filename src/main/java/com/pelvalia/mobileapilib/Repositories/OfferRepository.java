/*
 * Builds a navigation menu from one offer collection on a background thread and delivers it
 * through the default EventBus. getOfferMenuAsync starts the thread, which calls
 * getOfferCollection to read the collection through the inherited getItemReader and
 * fromJsonAndClose helpers. It then copies the collection's header fields and each offer into a
 * NavMenu. Subscribers receive the NavMenu only on success; read or parse failures are printed and
 * nothing is posted.
 */
package com.pelvalia.mobileapilib.Repositories;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.pelvalia.mobileapilib.models.NavMenu;
import com.pelvalia.mobileapilib.models.NavMenuItem;
import com.pelvalia.mobileapilib.models.Offer;
import com.pelvalia.mobileapilib.models.OfferCollection;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class OfferRepository extends BaseRepository{
    public OfferRepository() {
    }

    /**
     * Returns at once. The menu arrives later as a posted NavMenu whose Key is the key passed in,
     * with one item per offer in the collection's order.
     */
    public static void getOfferMenuAsync(final Context context, final String offerCollectionKey) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                OfferCollection offerCollection;
                try {
                    offerCollection = getOfferCollection(context, offerCollectionKey);
                    NavMenu navMenu = new NavMenu();
                    navMenu.Key = offerCollectionKey;
                    navMenu.Title = offerCollection.Title;
                    navMenu.Description = offerCollection.Description;
                    navMenu.SortOrder = offerCollection.SortOrder;
                    navMenu.HeaderAsset = offerCollection.HeaderAsset;
                    navMenu.Items = new ArrayList<NavMenuItem>();
                    for (Offer offer: offerCollection.Offers) {
                        NavMenuItem navMenuItem = new NavMenuItem();
                        navMenu.Items.add(navMenuItem);
                        navMenuItem.Title = offer.Title;
                        navMenuItem.Description = offer.Description;
                        navMenuItem.SortOrder = offer.SortOrder;
                        navMenuItem.Asset = offer.Asset;
                        navMenuItem.LinkURL = offer.LinkURL;
                    }
                    EventBus.getDefault().post(navMenu);
                } catch (IOException | JsonParseException eio) {
                    eio.printStackTrace();
                }
            }
        });
        thread.start();
    }

    private static OfferCollection getOfferCollection(Context context, String offerCollectionKey) throws IOException{
        // The key goes into both the remote item path and the local file name, so key "spring"
        // yields "OfferCollection/Key/spring" and "offercollections/spring.json".
        InputStreamReader inputStreamReader = getItemReader(context, "OfferCollection/Key/" + offerCollectionKey, "offercollections/" + offerCollectionKey + ".json");
        Gson gson = new Gson();
        return fromJsonAndClose(gson, inputStreamReader, OfferCollection.class);
    }

}
