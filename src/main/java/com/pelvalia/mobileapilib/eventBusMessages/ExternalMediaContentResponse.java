/*
 * Message object for media fetched from an external URL: the URL and extras are fixed at
 * construction, while the drawable, video path and file-cache relative path start null and are
 * filled in through setters once content exists. It keeps the drawable in its own field rather
 * than handing it to an Asset.
 */
package com.pelvalia.mobileapilib.eventBusMessages;

import android.graphics.drawable.Drawable;
import android.os.Bundle;

public class ExternalMediaContentResponse {

    private String _externalMediaUrl;
    /**
     * Null until setExternalMediaFileCacheRelPath is called.
     */
    private String _externalMediaFileCacheRelPath;
    private Drawable _drawableContent;
    private String _videoPath;
    private Bundle _extras;

    public ExternalMediaContentResponse(String externalMediaUrl, Bundle extras) {
        _externalMediaUrl = externalMediaUrl;
        _extras = extras;
    }

    public String getExternalMediaUrl() {
        return _externalMediaUrl;
    }

    public Bundle getExtras() {
        return _extras;
    }

    public void setDrawableContent(Drawable content) {
        _drawableContent = content;
    }

    public Drawable getDrawableContent() {
        return _drawableContent;
    }

    public String getExternalMediaFileCacheRelPath() {
        return _externalMediaFileCacheRelPath;
    }
    public void setExternalMediaFileCacheRelPath(String externalMediaFileCacheRelPath) {
        _externalMediaFileCacheRelPath = externalMediaFileCacheRelPath;
    }

    public void setVideoPath(String path) {
        _videoPath = path;
    }

    public String getVideoPath() {
        return _videoPath;
    }

}
