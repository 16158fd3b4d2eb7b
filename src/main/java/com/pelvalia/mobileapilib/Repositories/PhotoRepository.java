/*
 * Turns the photo gallery list into a navigation menu, finds one gallery by id, and fetches pages
 * of photos, each on its own background thread whose result is posted to the default EventBus. The
 * menu and single-gallery methods share getPhotoGalleryList, which reads one JSON array through
 * the inherited getItemReader and fromJsonAndClose helpers. A menu item's LinkURL carries the
 * gallery Id, the same value getGalleryAsync compares against. Photo pages bypass that helper and
 * go straight to MobileAPI.getWithoutCache.
 */
package com.pelvalia.mobileapilib.Repositories;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.pelvalia.mobileapilib.MobileAPI;
import com.pelvalia.mobileapilib.models.NavMenu;
import com.pelvalia.mobileapilib.models.NavMenuItem;
import com.pelvalia.mobileapilib.models.Photo;
import com.pelvalia.mobileapilib.models.PhotoGallery;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

public class PhotoRepository extends BaseRepository {

    public PhotoRepository() {
    }

    /**
     * Posts a NavMenu keyed by navMenuKey with one item per gallery in list order. On a read or
     * parse failure the error is printed and no menu is posted.
     */
    public static void getGalleryMenuAsync(final Context context, final String navMenuKey) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    List<PhotoGallery> photoGalleryList = getPhotoGalleryList(context);
                    NavMenu navMenu = new NavMenu();
                    navMenu.Key = navMenuKey;
                    navMenu.Items = new ArrayList<NavMenuItem>();
                    for(PhotoGallery photoGallery: photoGalleryList) {
                        NavMenuItem navMenuItem = new NavMenuItem();
                        navMenu.Items.add(navMenuItem);
                        navMenuItem.Title = photoGallery.Title;
                        navMenuItem.Description = photoGallery.Description;
                        navMenuItem.SortOrder = photoGallery.SortOrder;
                        navMenuItem.Asset = photoGallery.Asset;
                        navMenuItem.LinkURL = photoGallery.Id;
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
     * Matching ignores case and stops at the first hit. The debug message is logged both when no
     * gallery matches and after a caught failure, since only a match returns early.
     */
    public static void getGalleryAsync(final Context context, final String photoGalleryId) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    List<PhotoGallery> photoGalleryList = getPhotoGalleryList(context);
                    for (PhotoGallery photoGallery: photoGalleryList) {
                        if (photoGallery.Id.equalsIgnoreCase(photoGalleryId)) {
                            EventBus.getDefault().post(photoGallery);
                            return;
                        }
                    }
                } catch (IOException | JsonParseException eio) {
                    eio.printStackTrace();
                }
                Log.d("DEBUG", "Photo gallery not found: " + photoGalleryId);
            }
        });
        thread.start();
    }

    /**
     * Posts one server-side page as a Photo array, so subscribers listen for Photo[] rather than a
     * list. Locale.US keeps the numbers in ASCII digits: gallery "abc" with skip 20 and take 10
     * requests "PhotoGallery/abc/PhotosPaged?skip=20&take=10".
     */
    public static void getPageOfPhotosAsync(final Context context, final String photoGalleryKey, final int skip, final int take) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Paging is done by the server
                String photoUrl = String.format(Locale.US, "PhotoGallery/%s/PhotosPaged?skip=%d&take=%d", photoGalleryKey, skip, take);
                String photoJSON = MobileAPI.getWithoutCache(photoUrl);
                Gson gson = new Gson();
                EventBus.getDefault().post(gson.fromJson(photoJSON, Photo[].class));
            }
        });
        thread.start();
    }

    private static List<PhotoGallery> getPhotoGalleryList(Context context) throws IOException {
        InputStreamReader inputStreamReader = getItemReader(context, "PhotoGallery","photogalleries/photogalleries.json");
        Gson gson = new Gson();
        PhotoGallery[] photoGalleryArray = fromJsonAndClose(gson, inputStreamReader, PhotoGallery[].class);
        // Arrays.asList gives a fixed-size list backed by the parsed array, so callers can read or
        // replace items but not add or remove them.
        return Arrays.asList(photoGalleryArray);
    }

}
