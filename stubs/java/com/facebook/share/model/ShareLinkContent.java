/*
 * Stand-in for the Facebook Android SDK (com.facebook.share.model.ShareLinkContent), written for
 * this project because the SDK cannot be had here. It simply holds the link, title and
 * description it is built with, so a test can read them back.
 */
package com.facebook.share.model;

import android.net.Uri;

public final class ShareLinkContent {

    private final Uri _contentUrl;
    private final String _contentTitle;
    private final String _contentDescription;

    private ShareLinkContent(Builder builder) {
        _contentUrl = builder._contentUrl;
        _contentTitle = builder._contentTitle;
        _contentDescription = builder._contentDescription;
    }

    public Uri getContentUrl() {
        return _contentUrl;
    }

    public String getContentTitle() {
        return _contentTitle;
    }

    public String getContentDescription() {
        return _contentDescription;
    }

    public static final class Builder {

        private Uri _contentUrl;
        private String _contentTitle;
        private String _contentDescription;

        public Builder setContentUrl(Uri contentUrl) {
            _contentUrl = contentUrl;
            return this;
        }

        public Builder setContentTitle(String contentTitle) {
            _contentTitle = contentTitle;
            return this;
        }

        public Builder setContentDescription(String contentDescription) {
            _contentDescription = contentDescription;
            return this;
        }

        public ShareLinkContent build() {
            return new ShareLinkContent(this);
        }
    }
}
