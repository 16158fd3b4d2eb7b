/*
 * Stand-in for Twitter Kit (com.twitter.sdk.android.core.identity.TwitterLoginButton), written for
 * this project because the SDK cannot be had here. It is a plain Button labelled "Twitter"; when it
 * is clicked it signs in at once, without any network, and passes a session holding a token and
 * secret to the callback's success. They are made up at the first sign-in and kept for the
 * process, as the device's one Twitter account, so a later sign-in is the same account again.
 */
package com.twitter.sdk.android.core.identity;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.Button;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterSession;

import java.util.UUID;

public class TwitterLoginButton extends Button {

    private static TwitterAuthToken _accountToken;

    private Callback<TwitterSession> _callback;

    public TwitterLoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (TextUtils.isEmpty(getText())) {
            setText("Twitter");
        }
    }

    public void setCallback(Callback<TwitterSession> callback) {
        _callback = callback;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // the result was already delivered on click; no login activity is ever started
    }

    @Override
    public boolean performClick() {
        super.performClick();
        if (_callback != null) {
            if (_accountToken == null) {
                _accountToken = new TwitterAuthToken("tw-token-" + UUID.randomUUID().toString(),
                        "tw-secret-" + UUID.randomUUID().toString());
            }
            _callback.success(new Result<TwitterSession>(new TwitterSession(_accountToken)));
        }
        return true;
    }
}
