/*
 * Acoustic controller for the circus app. It turns each long message that parses as an integer
 * into a content-page request. The request looks up the performer interaction template whose
 * SoundCode setting equals that value and asks for the content to be unlocked and played. A
 * separate EventBus handler collects the url= part of each sound menu item's link into a static
 * map, keyed by sort order.
 */
package com.torritor.circusapp;

import android.content.Context;
import android.os.Bundle;

import com.pelvalia.acousticlib.AcousticControllerObject;
import com.pelvalia.mobileapilib.Repositories.ContentGalleryRepository;
import com.pelvalia.mobileapilib.models.NavMenu;
import com.pelvalia.mobileapilib.models.NavMenuItem;

import java.util.HashMap;

import org.greenrobot.eventbus.Subscribe;

public class CircusAcousticControllerObject extends AcousticControllerObject {

    private static final String PERFORMER_INTERACTION_CONTENT_TEMPLATE_KEY =  "PerformerInteraction1";
    private static final String MEET_THE_PERFORMERS_CONTENT_TEMPLATE_KEY =  "Template_1";

    private static final String ASYNC_REQUEST_KEY =  "CircusAppMainActivity" ;
    private static final String SOUND_MENU_KEY = "SoundInteractionMenu";
    private static final String PAGE_APP_SETTING_KEY = "SoundCode";

    /**
     * Static, so it is shared by every instance; an item whose SortOrder is already present
     * replaces the earlier URL.
     */
    static HashMap<Integer, String> soundMenuUrls = new HashMap<Integer, String>();


    Context ctx;

    /**
     * messageLength is passed straight to the base acoustic controller.
     */
    CircusAcousticControllerObject(Context context, int messageLength) {
        super(context, messageLength);
        ctx = context;
    }

    @Subscribe
    public void onNavMenuAvailable(NavMenu navMenu) {

        if (navMenu.Key.equalsIgnoreCase(SOUND_MENU_KEY)) {
            for (NavMenuItem navMenuItem : navMenu.Items) {

                // Only links with "url=" are kept, and only the text after the first occurrence is
                // stored. For example, "x?url=abc" stores "abc". A second "url=" would cut the
                // stored text short.
                if (navMenuItem.LinkURL.contains("url=")) {
                    String url = navMenuItem.LinkURL.split("url=")[1];
                    soundMenuUrls.put(navMenuItem.SortOrder, url);
                }
            }
        }
    }

    @Override
    public void longMsgRcvd(String value) {

        try {
            // Parsing only checks that the value is numeric; the request below uses the original
            // string. Non-numeric values throw and are dropped by the empty catch.
            int code = Integer.parseInt(value);  // convert number to code

            // There is only a default branch, so every numeric code takes the same path.
            switch (code) {

                default:

                    Bundle msgBundle = new Bundle();
                    msgBundle.putBoolean("UnlockContent", true);
                    msgBundle.putBoolean("PlayItNow", true);


                    // ASYNC_REQUEST_KEY tags the request, and msgBundle rides along as extras with
                    // the unlock and play flags.
                    ContentGalleryRepository.getContentPageByAppSettingAsync(ctx, PERFORMER_INTERACTION_CONTENT_TEMPLATE_KEY, PAGE_APP_SETTING_KEY, value, ASYNC_REQUEST_KEY, msgBundle);

                    break;
            }
        } catch (NumberFormatException e) { }
    }

}
