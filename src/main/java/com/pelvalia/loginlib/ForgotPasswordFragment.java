/*
 * Shows a password-reset screen whose background, header, email icon and send button are themed
 * with images fetched asynchronously from assets named in the "login" module config. Each asset
 * request carries a request key and, for images bound to a view, a Bundle holding that view's id;
 * OnAssetContentRetrieved receives the EventBus reply and uses the key to pick the root background
 * or the view. The email box is prefilled from the fragment argument only on first creation.
 * Pressing send runs the reset call on a worker thread and reports the outcome in a dialog posted
 * to the UI thread.
 */
package com.pelvalia.loginlib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.pelvalia.mobileapilib.MobileAPI;
import com.pelvalia.mobileapilib.Repositories.AssetRepository;
import com.pelvalia.mobileapilib.Repositories.MobileAppRepository;
import com.pelvalia.mobileapilib.eventBusMessages.AssetContentResponse;
import com.pelvalia.mobileapilib.models.MobileAppModuleConfig;

import java.io.IOException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class ForgotPasswordFragment extends Fragment {
    /**
     * One key is shared by every per-view request; the target view is told apart by
     * RESOURCE_ID_EXTRA in the extras, not by the key.
     */
    private static final String ASSET_REQUEST_KEY = "ForgotPasswordFragment_AssetRequest";
    private static final String FRAGMENT_BACKGROUND_REQUEST_KEY = "ForgotPasswordFragment_Background";
    private static final String RESOURCE_ID_EXTRA = "ResourceId";

    /**
     * Argument key that newInstance writes and onCreate reads.
     */
    private static final String ARG_EMAIL_ADDRESS = "param1";

    /**
     * Inflated layout; the asset handler both searches it for target views and sets its
     * background.
     */
    private View _rootView;
    private String _defaultEmailAddress;
    private EditText _txtEmail;

    public ForgotPasswordFragment() {
    }

    /**
     * Passing the email through the arguments Bundle rather than a field lets it survive when the
     * framework re-creates the fragment through the empty constructor.
     */
    public static ForgotPasswordFragment newInstance(String emailAddress) {
        ForgotPasswordFragment fragment = new ForgotPasswordFragment();
        Bundle args = new Bundle();
        args.putString(ARG_EMAIL_ADDRESS, emailAddress);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            _defaultEmailAddress = getArguments().getString(ARG_EMAIL_ADDRESS);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        _rootView = inflater.inflate(R.layout.fragment_forgot_password, container, false);
        // Registering before any asset request is started keeps this fragment subscribed when the
        // replies are posted; onStart skips registering again, and onStop removes it.
        EventBus.getDefault().register(this);

        final MobileAppModuleConfig loginConfig = MobileAppRepository.getMobileApp().getModuleConfigOrDefault("login");
        // Background requests carry no extras because the background branch of
        // OnAssetContentRetrieved never reads them.
        AssetRepository.getAssetContentAsync(this.getContext(), loginConfig.getSetting("forgot_screen_bg_asset").Asset, FRAGMENT_BACKGROUND_REQUEST_KEY, null);

        Bundle extrasHeader = new Bundle();
        // The id stored here is looked up in _rootView when the reply comes back; a view missing
        // from this layout makes the reply be dropped.
        extrasHeader.putInt(RESOURCE_ID_EXTRA, R.id.login_Header);
        AssetRepository.getAssetContentAsync(this.getContext(), loginConfig.getSetting("forgot_screen_header_asset").Asset, ASSET_REQUEST_KEY,extrasHeader);

        Bundle extrasTxtBoxIcon = new Bundle();
        extrasTxtBoxIcon.putInt(RESOURCE_ID_EXTRA, R.id.forgotPassword_EmailIcon);
        AssetRepository.getAssetContentAsync(this.getContext(), loginConfig.getSetting("forgot_screen_email_textbox_bg_asset").Asset, ASSET_REQUEST_KEY,extrasTxtBoxIcon);

        _txtEmail = (EditText)_rootView.findViewById(R.id.forgotPassword_EmailEditText);
        // Hides the soft keyboard as soon as the email box loses focus.
        _txtEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus){
                    closeKeyboard(v.getContext(), v);
                }
            }
        });

        if(savedInstanceState == null) {
            //only populate the email address if this fragment is being shown for the first time
            //otherwise, due to onCreate being called on screen rotation, the email address would be reset to what was originally passed in
            _txtEmail.setText(_defaultEmailAddress);
        }

        Bundle extrasSendBtn = new Bundle();
        extrasSendBtn.putInt(RESOURCE_ID_EXTRA, R.id.forgotPassword_SendButton);
        AssetRepository.getAssetContentAsync(this.getContext(), loginConfig.getSetting("forgot_screen_send_btn_bg_asset").Asset, ASSET_REQUEST_KEY, extrasSendBtn);

        ImageButton sendButton = (ImageButton)_rootView.findViewById(R.id.forgotPassword_SendButton);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The reset request is network I/O, which cannot run on the main thread; its
                // outcome is shown once the server has answered, if this screen is still there.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The message starts as the success text, and only an IOException from the
                        // reset call switches it to the failure text.
                        String message = "A password reset has been sent to your email address.";
                        try {
                            MobileAPI.forgotPassword(_txtEmail.getText().toString());
                        } catch (IOException e) {
                            e.printStackTrace();
                            message = "Unable to communicate with the application server.";
                        }
                        // showAnErrorMessage calls getActivity(), which has no activity to return
                        // once the fragment is detached, so the dialog is skipped if the user has
                        // already left.
                        if (isAdded()) {
                            showAnErrorMessage("Forgot Password", message);
                        }
                    }
                }).start();
            }
        });

        return _rootView;


    }

    @Override
    public void onStart() {
        super.onStart();
        // greenrobot EventBus refuses to register the same subscriber twice, so the first onStart
        // after onCreateView must skip the call; later starts after onStop re-register.
        if(!EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        // While stopped the fragment receives no asset replies; any that arrive in that time are
        // not applied.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Every registered subscriber receives every AssetContentResponse, so replies whose key
     * matches neither constant, such as LoginFragment's, fall through both branches and are
     * ignored.
     */
    @Subscribe
    public void OnAssetContentRetrieved(final AssetContentResponse content){
        String requestKey = content.getRequestKey();
        if(requestKey.equalsIgnoreCase(FRAGMENT_BACKGROUND_REQUEST_KEY)){
            // Subscribers run on the posting thread by default, so view changes are moved to the
            // UI thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    _rootView.setBackground(content.getDrawableContent());
                }
            });
        }
        else if(requestKey.equalsIgnoreCase(ASSET_REQUEST_KEY)){
            Bundle extras = content.getExtras();
            // The id comes from the extras attached when the request was made, e.g.
            // R.id.forgotPassword_SendButton for the send button request.
            int resourceId = extras.getInt(RESOURCE_ID_EXTRA);
            final View targetView = _rootView.findViewById(resourceId);
            if(targetView != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // ImageView subclasses such as ImageButton take the drawable as their
                        // image; e.g. the send button's asset becomes its content, while the email
                        // icon's asset is used as background if that view is not an ImageView.
                        if(targetView instanceof ImageView) {
                            ((ImageView) targetView).setImageDrawable(content.getDrawableContent());
                        }
                        else {
                            targetView.setBackground(content.getDrawableContent());
                        }
                    }
                });
            }
        }
    }

    /**
     * Hides the soft keyboard tied to the window of v, with no extra flags.
     */
    private void closeKeyboard(Context context, View v) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }


    /**
     * Posts to the UI thread because the send flow calls this from a worker thread; the OK button
     * only dismisses the dialog.
     */
    private void showAnErrorMessage(final String title, final String message) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                alert.setTitle(title);
                alert.setMessage(message);
                alert.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        //do nothing
                    }
                });
                alert.show();
            }
        });
    }

}
