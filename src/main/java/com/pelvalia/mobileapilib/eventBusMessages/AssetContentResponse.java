package com.pelvalia.mobileapilib.eventBusMessages;

import android.graphics.drawable.Drawable;
import android.os.Bundle;

import com.pelvalia.mobileapilib.models.Asset;
import com.pelvalia.mobileapilib.models.PelvaliaToken;

/**
 * Event-bus result of an asset content request. Content getters and setters work on the wrapped
 * Asset, so every holder of that Asset sees the change.
 */
public class AssetContentResponse {

    private Asset _asset;
    private String _requestKey;
    private Bundle _extras;

    public AssetContentResponse(Asset asset, String requestKey, Bundle extras) {
        _asset = asset;
        _requestKey = requestKey;
        _extras = extras;
    }

    public String getRequestKey() {
        return _requestKey;
    }

    public Bundle getExtras() {
        return _extras;
    }

    public void setDrawableContent(Drawable content) {
        _asset.setDrawableContent(content);
    }

    public Drawable getDrawableContent() {
        return _asset.getDrawableContent();
    }

    public void setVideoPath(String path) {
        _asset.setVideoPath(path);
    }

    public String getVideoPath() {
        return _asset.getVideoPath();
    }

    /**
     * Compares the asset that was returned by this request to that asset that was passed in.
     * There are some cases where the instance will be the same, and other cases where the container
     * and name will be the same.  In the later case, the passed-in asset will be pulled out of the
     * main memory cache, but won't have a reference to the content (we don't keep a 2nd copy of
     * the content since they can get pretty big).  We use this mechanism to allow the asset and
     * content to get GC'ed when references to them are gone.
     */
    public boolean isForAsset(Asset other) {
        // A null other always gives false.
        boolean result = false;

        if(other != null) {
            // Same instance means the content is already shared. Otherwise Container and Name are
            // compared ignoring case, so "Logos"/"Main" matches "logos"/"main".
            if(_asset == other) {
                result = true;
            } else if(_asset.Container.equalsIgnoreCase(other.Container) &&
                    _asset.Name.equalsIgnoreCase(other.Name)) {
                // If this isn't the same instance, but the container/name is the same and there isn't content,
                // set the content from this instance to the other instance.  We don't keep a 2nd reference to the content
                // because it can really eat up memory, but we'll end up creating this temporary asset/request anytime
                // some code calls getAssetContent, so for preventing subsequent loads, we set the memory in the cache reference
                // after we're done.
                if(other.getDrawableContent() == null) {
                    other.setDrawableContent(_asset.getDrawableContent());
                }
                // A match by name counts even when the other asset already had content; that
                // content is kept.
                result = true;
            }
        }

        return result;
    }

    /**
     * Public-field holder for a status string and a PelvaliaToken.
     */
    public static class EmailLoginResult {
        public String Status;
        public PelvaliaToken LocalToken2;
    }

}
