package com.pelvalia.mobileapilib.models;

import android.graphics.drawable.Drawable;
import android.util.Log;

import com.google.gson.Gson;

import java.io.Serializable;

public class Asset implements Serializable {
    public String Container;
    public String Name;
    public String Description;
    public String ContentType;
    /**
     * Kept as Object and cast to Drawable on each read. Transient, so neither Java serialization
     * nor Gson writes it.
     */
    private transient Object _drawableContent;
    private String _videoPath;

    public String getRelativePath() {
        // Container "logos" and Name "main.png" give "ui/logos/main.png"; a null part appears as
        // "null".
        return "ui/" + this.Container + "/" + this.Name;
    }

    public void setDrawableContent(Drawable content) {
        // Logs only when existing content is replaced by new content; passing null clears it
        // silently.
        if(_drawableContent != null && content != null) {
            Log.d("Debug", "Resetting content for the same asset.");
        }
        _drawableContent = content;
    }

    public Drawable getDrawableContent() {
        return (Drawable)_drawableContent;
    }

    public void setVideoPath(String path) {
        _videoPath = path;
    }

    public String getVideoPath() {
        return  _videoPath;
    }

    /**
     * Creates a Gson serialized representation of this asset without content if there is any.
     */
    public String safeSerialize() {
        // Gson writes private fields too, such as the video path, but skips the transient drawable.
        Asset safeAsset = this;

        // The copy keeps only the four public fields, so the video path is dropped as well. With
        // no drawable, this instance is serialized, video path included.
        if(_drawableContent != null) {
            safeAsset = new Asset();
            safeAsset.Container = this.Container;
            safeAsset.Name = this.Name;
            safeAsset.Description = this.Description;
            safeAsset.ContentType = this.ContentType;
        }

        Gson gson = new Gson();
        return gson.toJson(safeAsset);
    }
}
