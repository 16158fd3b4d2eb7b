/*
 * Reads content-gallery JSON through BaseRepository's lookup (cached file, bundled asset, then the
 * server) and posts results on EventBus from a new thread for each call. It can post a gallery by
 * key, the first page that matches an app setting, or a NavMenu built either from every gallery of
 * a template or from every page of one gallery. An IOException or JsonParseException is only
 * printed, so subscribers receive no message for that request.
 */
package com.pelvalia.mobileapilib.Repositories;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.pelvalia.mobileapilib.eventBusMessages.ContentPageResponse;
import com.pelvalia.mobileapilib.models.ContentGallery;
import com.pelvalia.mobileapilib.models.ContentPage;
import com.pelvalia.mobileapilib.models.NavMenu;
import com.pelvalia.mobileapilib.models.NavMenuItem;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class ContentGalleryRepository extends BaseRepository {


    public static void getContentGalleryAsync(final Context context, final String contentGalleryKey) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    EventBus.getDefault().post(getContentGallery(context, contentGalleryKey));
                }
                catch (IOException | JsonParseException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Scans the pages in order, and only the first page whose AppSettings value for
     * pageAppSettingsKey equals pageAppSettingsValue is posted. For key "type" and value "intro",
     * a page holding type=intro matches.
     */
    public static void getContentPageByAppSettingAsync(final Context context, final String contentGalleryKey, final String pageAppSettingsKey, final String pageAppSettingsValue, final String requestKey, final Bundle extras) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    ContentGallery contentGallery = getContentGallery(context, contentGalleryKey);
                    for (ContentPage page : contentGallery.Pages) {
                        // Pages without AppSettings, or without that key, are skipped instead of
                        // throwing.
                        if (page.AppSettings != null && page.AppSettings.get(pageAppSettingsKey) != null
                                && page.AppSettings.get(pageAppSettingsKey).equals(pageAppSettingsValue)) {
                            ContentPageResponse response = new ContentPageResponse(contentGalleryKey, pageAppSettingsKey, pageAppSettingsValue, requestKey, extras);
                            response.setPage(page);
                            EventBus.getDefault().post(response);

                            // The return ends the scan after a match, so the not-found log below
                            // is reached only when no page matched.
                            return;
                        }
                    }

                    // Nothing is posted in this case, so a subscriber waiting on requestKey gets
                    // no reply.
                    Log.d("DEBUG", "ContentPage not found: Key = " + contentGalleryKey + ", pageAppSettingsKey = " + pageAppSettingsKey + ", pageAppSettingsValue = " + pageAppSettingsValue);
                }
                catch (IOException | JsonParseException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Builds one menu item per gallery in the order the JSON lists them; SortOrder is copied but
     * the items are not sorted here.
     */
    public static void getGalleryMenuAsync(final Context context, final String galleryTemplateKey) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    List<ContentGallery> contentGalleryList = getContentGalleryList(context, galleryTemplateKey);

                    NavMenu menu = new NavMenu();
                    menu.Key = galleryTemplateKey;
                    menu.Items = new ArrayList<>();

                    for (ContentGallery contentGallery : contentGalleryList) {
                        NavMenuItem item = new NavMenuItem();
                        menu.Items.add(item);

                        item.Title = contentGallery.Title;
                        item.Description = contentGallery.Description;
                        item.SortOrder = contentGallery.SortOrder;

                        item.Asset = contentGallery.Asset;

                        // LinkURL carries the gallery's key, the same key getContentGallery and
                        // getPageMenuAsync take.
                        item.LinkURL = contentGallery.ContentGalleryKey;
                    }

                    EventBus.getDefault().post(menu);
                }
                catch (IOException | JsonParseException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * The menu takes its title, description, sort order and header asset from the gallery, and its
     * items from the gallery's pages.
     */
    public static void getPageMenuAsync(final Context context, final String contentGalleryKey) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    ContentGallery contentGallery = getContentGallery(context, contentGalleryKey);

                    NavMenu menu = new NavMenu();
                    menu.Key = contentGalleryKey;
                    menu.Title = contentGallery.Title;
                    menu.Description = contentGallery.Description;
                    menu.SortOrder = contentGallery.SortOrder;
                    menu.HeaderAsset = contentGallery.HeaderAsset;

                    menu.Items = new ArrayList<>();

                    for (ContentPage contentPage : contentGallery.Pages) {
                        NavMenuItem item = new NavMenuItem();
                        menu.Items.add(item);

                        item.Title = contentPage.Title;
                        item.Description = contentPage.Description;
                        item.SortOrder = contentPage.SortOrder;

                        item.Asset = contentPage.Asset;

                        Gson gson = new Gson();
                        // LinkURL holds the whole page as JSON, so a receiver can rebuild the
                        // ContentPage with Gson without another lookup.
                        item.LinkURL = gson.toJson(contentPage);
                    }

                    EventBus.getDefault().post(menu);
                }
                catch (IOException | JsonParseException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }


    private static ContentGallery getContentGallery(Context context, String contentGalleryKey) throws IOException
    {
        // For key "tips" this asks the server for "ContentGallery/Key/tips" and reads the local
        // file "data/contentgalleries/tips.json", because getItemReader adds the "data/" prefix.
        InputStreamReader jsonReader = getItemReader(context, "ContentGallery/Key/" + contentGalleryKey, "contentgalleries/" + contentGalleryKey + ".json");

        Gson gson = new Gson();
        return fromJsonAndClose(gson, jsonReader, ContentGallery.class);
    }
    private static List<ContentGallery> getContentGalleryList(Context context, String galleryTemplateKey) throws IOException
    {
        InputStreamReader jsonReader = getItemReader(context, "ContentGallery/Template/" + galleryTemplateKey, "contentgalleries/" + galleryTemplateKey + ".json");

        Gson gson = new Gson();
        ContentGallery[] contentGalleries = fromJsonAndClose(gson, jsonReader, ContentGallery[].class);

        // Arrays.asList returns a fixed-size list backed by the parsed array.
        return Arrays.asList(contentGalleries);
    }
}
