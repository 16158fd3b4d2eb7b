package com.pelvalia.mobileapilib.Repositories;

import android.content.Context;

import com.google.gson.Gson;
import com.pelvalia.mobileapilib.MobileAPI;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

/**
 * Shared lookup order for repository data: the cached copy under the app's files dir, then the
 * bundled assets, then a download into the cache.
 */
public abstract class BaseRepository {


    /**
     * relFilePath is placed under "data/". For example, "navmenus/main.json" is looked up as
     * files/data/navmenus/main.json, then as asset data/navmenus/main.json.
     */
    protected static InputStreamReader getItemReader(Context context, String relUrl, String relFilePath) throws IOException
    {
        String assetRelFilePath = "data/" + relFilePath;

        return new InputStreamReader(getItemStream(context, relUrl, assetRelFilePath));
    }

    /**
     * Parses the reader's JSON as type and closes the reader, also when parsing throws.
     */
    static <T> T fromJsonAndClose(Gson gson, InputStreamReader reader, Class<T> type) throws IOException
    {
        try {
            return gson.fromJson(reader, type);
        } finally {
            reader.close();
        }
    }

    protected static InputStream getItemStream(Context context, String relUrl, String assetRelFilePath) throws IOException
    {
        return getItemStream(context, relUrl, null, assetRelFilePath);
    }

    protected static InputStream getItemStream(Context context, URL fullUrl, String assetRelFilePath) throws IOException
    {
        return getItemStream(context, null, fullUrl, assetRelFilePath);
    }

    /**
     * fullUrl is used when non-null, otherwise relUrl. The caller owns the returned stream and
     * must close it.
     */
    private static InputStream getItemStream(Context context, String relUrl, URL fullUrl, String assetRelFilePath) throws IOException
    {
        InputStream jsonStream;

        //First, check if the file exists in the cache.
        String cachePath = context.getFilesDir().getPath() + "/" + assetRelFilePath;
        File file = new File(cachePath);
        if (file.exists()) {
            try
            {
                jsonStream = new FileInputStream(file);
            }
            catch (IOException ex)
            {
                // A cached file that exists but cannot be opened is deleted, so the next call
                // falls through to the assets or a fresh download. The error is still rethrown.
                file.delete();
                throw ex;
            }
        }
        else { //Otherwise, check if the file exists in the assets
            try
            {
                jsonStream = context.getAssets().open(assetRelFilePath);
            }
            catch (IOException e)
            {
                //Otherwise, try to populate the cache
                if (fullUrl == null) {
                    MobileAPI.populateCache(context, relUrl, assetRelFilePath);
                }
                else {
                    MobileAPI.populateCache(context, fullUrl, assetRelFilePath);
                }

                //And then, try to load from the cache.
                jsonStream = new FileInputStream(cachePath);
            }
        }

        return jsonStream;
    }

    /**
     * Always refreshes the cached copy from the server before reading it.
     */
    protected static InputStreamReader getItemReader_Live(Context context, String relUrl, String relFilePath) throws IOException
    {
        String assetRelFilePath = "data/" + relFilePath;

        return new InputStreamReader(getItemStream_Live(context, relUrl, assetRelFilePath));
    }

    /**
     * Always refreshes the cached copy from the server before opening it.
     */
    protected static InputStream getItemStream_Live(Context context, String relUrl, String assetRelFilePath) throws IOException
    {
        InputStream jsonStream;

        //First, ALWAYS populate the cache.
        MobileAPI.populateCache(context, relUrl, assetRelFilePath);

        //Check if the file exists in the cache.
        String cachePath = context.getFilesDir().getPath() + "/" + assetRelFilePath;
        File file = new File(cachePath);
        if (file.exists()) {
            try
            {
                jsonStream = new FileInputStream(file);
            }
            catch (IOException ex)
            {
                file.delete();
                throw ex;
            }
        }
        else { //Otherwise, check if the file exists in the assets.
            // Reached when the refresh left no cache file. The bundled copy is used, and this
            // throws if there is none.
            jsonStream = context.getAssets().open(assetRelFilePath);
        }

        return jsonStream;
    }

}
