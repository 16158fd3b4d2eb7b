/*
 * Stand-in for the Facebook Android SDK (com.facebook.share.widget.ShareDialog), written for this
 * project because the SDK cannot be had here. Showing it opens nothing and contacts no network: it
 * keeps the content it was given (lastShownContent, also per dialog) and reports success to the
 * registered callback.
 */
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {

    /** The content most recently shown by any ShareDialog, for tests. */
    public static volatile ShareLinkContent lastShownContent;

    /** The content most recently shown by this dialog. */
    public ShareLinkContent shownContent;

    private FacebookCallback<Sharer.Result> _callback;

    public ShareDialog(Activity activity) {
        // nothing is ever shown on screen, so the activity is not kept
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        _callback = callback;
    }

    public void show(ShareLinkContent content) {
        shownContent = content;
        lastShownContent = content;
        if (_callback != null) {
            _callback.onSuccess(new Sharer.Result());
        }
    }
}
