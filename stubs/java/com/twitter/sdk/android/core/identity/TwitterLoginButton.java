/*
 * Stand-in for Twitter Kit (com.twitter.sdk.android.core.identity.TwitterLoginButton), written for
 * this project because the SDK cannot be had here. It is a plain Button labelled "Twitter"; when it
 * is clicked it signs in at once, without any network, by making up a fresh token and secret and
 * passing a session holding them to the callback's success.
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
            TwitterAuthToken authToken = new TwitterAuthToken(
                    "tw-token-" + UUID.randomUUID().toString(),
                    "tw-secret-" + UUID.randomUUID().toString());
            _callback.success(new Result<TwitterSession>(new TwitterSession(authToken)));
        }
        return true;
    }
}
