/*
 * Loads an Asset's content and posts an AssetContentResponse on EventBus carrying the caller's
 * requestKey and extras. Video assets resolve to a file path under the app's files directory and
 * are downloaded only when that file is missing. Other assets are opened through BaseRepository's
 * lookup (cached file, then bundled asset, then download) and decoded into a Drawable when
 * requested.
 */
package com.pelvalia.mobileapilib.Repositories;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;

import com.pelvalia.mobileapilib.MobileAPI;
import com.pelvalia.mobileapilib.eventBusMessages.AssetContentResponse;
import com.pelvalia.mobileapilib.models.Asset;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.greenrobot.eventbus.EventBus;

public class AssetRepository extends BaseRepository {


    /**
     * Runs getAssetContent on the calling thread with setDrawable false, so an image is fetched
     * into the cache but not decoded, and the response is posted from this thread.
     */
    public static void populateAssetContentCacheAsync(final Context context, final Asset asset, final String requestKey, final Bundle extras) {
        getAssetContent(context, asset, requestKey, extras, false);
    }

    /**
     * A null asset starts no thread and posts nothing.
     */
    public static void getAssetContentAsync(final Context context, final Asset asset, final String requestKey, final Bundle extras) {
        if (asset != null) {
            new Thread(new Runnable() {
                public void run() {
                    getAssetContent(context, asset, requestKey, extras, true);
                }
            }).start();
        }
    }

    private static void getAssetContent(Context context, Asset asset, String requestKey, Bundle extras, Boolean setDrawable) {
        try {
            AssetContentResponse result = new AssetContentResponse(asset, requestKey, extras);

            // Container and Name are inserted as given: container "media" and name "a.png" give
            // "Asset?container=media&name=a.png".
            String urlString = String.format("Asset?container=%s&name=%s", asset.Container, asset.Name);

            // ContentType must be non-null here; any type starting with "video/" takes the
            // file-path branch.
            if (asset.ContentType.startsWith("video/")) {
                String cachePath = getVideoPath(context, urlString, asset.getRelativePath());
                result.setVideoPath(cachePath);
            }
            else if (asset.getDrawableContent() == null) {
                InputStream itemStream = getItemStream(context, urlString, asset.getRelativePath());
                if (setDrawable) {
                    BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
                    // The source is treated as 240 dpi, so on a 480 dpi screen the bitmap is drawn
                    // at twice its pixel size.
                    bitmapOptions.inDensity = DisplayMetrics.DENSITY_HIGH;
                    result.setDrawableContent(Drawable.createFromResourceStream(context.getResources(), null, itemStream, null, bitmapOptions));
                }
                itemStream.close();
            }
            EventBus.getDefault().post(result);
        }
        catch (IOException e) {
            // On IOException the response is posted without content, so subscribers waiting on
            // requestKey still receive it.
            e.printStackTrace();
            EventBus.getDefault().post(new AssetContentResponse(asset, requestKey, extras));
        }
    }

    /**
     * Returns the path whether or not the file exists afterwards; an IOException from
     * populateCache reaches the caller's catch.
     */
    private static String getVideoPath(Context context, String urlString, String assetRelFilePath) throws IOException
    {
        String filePath = context.getFilesDir().getPath() + "/" + assetRelFilePath;
        File file = new File(filePath);
        if (!file.exists()) {
            MobileAPI.populateCache(context, urlString, assetRelFilePath);
        }

        return filePath;
    }
}
