/*
 * Fetches an image from a full URL, or reuses a cached or bundled copy, then decodes it into a
 * Drawable and posts an ExternalMediaContentResponse on EventBus. The local copy lives under
 * "external/", with a file name derived from the URL, and that relative path is set on the
 * response. A null URL starts no thread, and an IOException is only printed, so nothing is posted
 * for that request.
 */
package com.pelvalia.mobileapilib.Repositories;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;

import com.pelvalia.mobileapilib.MobileAPI;
import com.pelvalia.mobileapilib.eventBusMessages.ExternalMediaContentResponse;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.greenrobot.eventbus.EventBus;

public class ExternalMediaRepository extends BaseRepository {


    public static void getExternalMediaAsync(final Context context, final String externalMediaUrl, final Bundle extras) {
        if (externalMediaUrl != null) {

            new Thread(new Runnable() {
                public void run() {
                    try {
                        ExternalMediaContentResponse result = new ExternalMediaContentResponse(externalMediaUrl,  extras);

                        String externalMediaUrlRelPath = "external/"
                                + externalMediaUrl.replace(':','_').replace('/','_').replace('.','_');

                        result.setExternalMediaFileCacheRelPath(externalMediaUrlRelPath);

                        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
                        // The image is treated as 240 dpi and scaled to the screen's density, as
                        // for assets.
                        bitmapOptions.inDensity = DisplayMetrics.DENSITY_HIGH;

                        // getItemStream is called directly rather than through getItemReader, so
                        // the path gets no "data/" prefix and the full URL is used for any
                        // download.
                        InputStream assetStream = getItemStream(context, new URL(externalMediaUrl), externalMediaUrlRelPath);

                        result.setDrawableContent(Drawable.createFromResourceStream(context.getResources(), null, assetStream, null, bitmapOptions));

                        assetStream.close();

                        EventBus.getDefault().post(result);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }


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
