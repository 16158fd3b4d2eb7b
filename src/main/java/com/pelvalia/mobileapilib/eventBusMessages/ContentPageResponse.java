/*
 * Message object for a content page request: the gallery key, page setting key and value, request
 * key and extras are fixed at construction. The page itself is attached afterwards through
 * setPage, and the request key lets a receiver match this response to the request it made.
 */
package com.pelvalia.mobileapilib.eventBusMessages;

import android.os.Bundle;

import com.pelvalia.mobileapilib.models.ContentPage;

public class ContentPageResponse {

    private String _contentGalleryKey;
    private String _pageAppSettingKey;
    private String _pageAppSettingValue;
    private String _requestKey;
    /**
     * Left unset by the constructor, so getPage returns null until setPage runs.
     */
    private ContentPage _page;
    private Bundle _extras;

    public ContentPageResponse(String contentGalleryKey, String pageAppSettingKey, String pageAppSettingValue, String requestKey, Bundle extras) {
        _contentGalleryKey = contentGalleryKey;
        _pageAppSettingKey = pageAppSettingKey;
        _pageAppSettingValue = pageAppSettingValue;
        _requestKey = requestKey;
        _extras = extras;
    }

    public String getContentGalleryKey() {
        return _contentGalleryKey;
    }

    public String getPageAppSettingKey() {
        return _pageAppSettingKey;
    }

    public String getPageAppSettingValue() {
        return _pageAppSettingValue;
    }

    public String getRequestKey() {
        return _requestKey;
    }

    public Bundle getextras() {
        return _extras;
    }

    public void setPage(ContentPage page) {
        _page = page;
    }

    public ContentPage getPage() {
        return _page;
    }
}
