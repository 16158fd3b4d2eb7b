/*
 * Stand-in for the Facebook Android SDK (com.facebook.login.widget.LoginButton), written for this
 * project because the SDK cannot be had here. It is a plain Button labelled "Facebook"; when it is
 * clicked it signs in at once, without any network, and passes the access token to the registered
 * callback's onSuccess. The token is made up at the first sign-in and kept for the process, as the
 * device's one Facebook account, so a later sign-in is the same account again.
 */
package com.facebook.login.widget;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginResult;

import java.util.UUID;

public class LoginButton extends Button {

    private static String _accountToken;

    private FacebookCallback<LoginResult> _callback;

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (TextUtils.isEmpty(getText())) {
            setText("Facebook");
        }
    }

    public void setReadPermissions(String... permissions) {
        // the made-up sign-in grants whatever is asked; nothing to keep
    }

    public void setFragment(Fragment fragment) {
        // the result goes straight to the callback, so no fragment is needed to route it
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        _callback = callback;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        if (_callback != null) {
            if (_accountToken == null) {
                _accountToken = "fb-standin-" + UUID.randomUUID().toString();
            }
            _callback.onSuccess(new LoginResult(new AccessToken(_accountToken)));
        }
        return true;
    }
}
