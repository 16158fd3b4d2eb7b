/*
 * Presents a login screen with email/password, Facebook and Twitter sign-in, themed by asset
 * images requested and applied the same way as on the forgot-password screen. A Facebook or
 * Twitter success hands a provider token to MobileAPI.startExchangeToken, and email login calls
 * MobileAPI.startEmailLogin; both answers come back later through EventBus as TokenExchangeResult
 * or EmailLoginResult. On success the access token is saved in default SharedPreferences under
 * "access_token" and the host activity, which must implement OnFragmentCloseListener, is told to
 * close the fragment, while a new user from token exchange is sent to RegistrationFragment.
 * Results from the Facebook and Twitter sign-in activities reach their SDKs only through
 * onActivityResult.
 */
package com.pelvalia.loginlib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.pelvalia.commonlib.OnFragmentCloseListener;
import com.pelvalia.mobileapilib.MobileAPI;
import com.pelvalia.mobileapilib.Repositories.AssetRepository;
import com.pelvalia.mobileapilib.Repositories.MetricRepository;
import com.pelvalia.mobileapilib.Repositories.MobileAppRepository;
import com.pelvalia.mobileapilib.eventBusMessages.AssetContentResponse;
import com.pelvalia.mobileapilib.eventBusMessages.TokenExchangeResult;
import com.pelvalia.mobileapilib.models.MobileAppModuleConfig;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class LoginFragment extends Fragment {
    /**
     * These keys differ from ForgotPasswordFragment's because every subscriber receives every
     * AssetContentResponse and keys are compared ignoring case.
     */
    private static final String ASSET_REQUEST_KEY = "LoginFragment_AssetRequest";
    private static final String FRAGMENT_BACKGROUND_REQUEST_KEY = "LoginFragment_Background";
    private static final String RESOURCE_ID_EXTRA = "ResourceId";
    private View _rootView;
    private EditText _txtEmail;
    private EditText _txtPassword;
    /**
     * Host activity, set in onAttach and cleared in onDetach; loginComplete calls it to end the
     * login flow.
     */
    private OnFragmentCloseListener _listener;
    /**
     * Created in onCreateView and fed in onActivityResult; without that forwarding the Facebook
     * callback below is never invoked.
     */
    private CallbackManager _facebookCallbackManager;
    /**
     * Kept as a field only so onActivityResult can forward results to it.
     */
    private TwitterLoginButton _btnTwitterLogin;

    public LoginFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Captured as final so the Facebook and Twitter callbacks can pass it to MobileAPI.
        final Context ctx = this.getContext();

        // The Facebook SDK is initialised before inflating the layout that holds the Facebook
        // LoginButton.
        FacebookSdk.sdkInitialize(getActivity().getApplicationContext());

        _rootView = inflater.inflate(R.layout.login_fragment, container, false);
        // Registered here so replies to the requests below are delivered; onStart skips a second
        // registration and onStop removes it.
        EventBus.getDefault().register(this);

        final MobileAppModuleConfig loginConfig = MobileAppRepository.getMobileApp().getModuleConfigOrDefault("login");
        AssetRepository.getAssetContentAsync(this.getContext(), loginConfig.getSetting("login_screen_bg_asset").Asset, FRAGMENT_BACKGROUND_REQUEST_KEY, null);

        Bundle extrasHeader = new Bundle();
        extrasHeader.putInt(RESOURCE_ID_EXTRA, R.id.login_Header);
        AssetRepository.getAssetContentAsync(this.getContext(), loginConfig.getSetting("login_screen_header_asset").Asset, ASSET_REQUEST_KEY,extrasHeader);

        // clear any previous Facebook login before showing the login button
        LoginManager.getInstance().logOut();

        LoginButton fbloginButton = (LoginButton) _rootView.findViewById(R.id.facebookLoginButton);
        // Asks Facebook for permission to read the user's email address.
        fbloginButton.setReadPermissions("email");
        // If you are using in a fragment, call loginButton.setFragment(this);
        fbloginButton.setFragment(this);

        _facebookCallbackManager = CallbackManager.Factory.create();


        // Only a success with a non-null token starts the exchange under the provider name
        // "Facebook"; a cancel does nothing and an error is only logged.
        fbloginButton.registerCallback(_facebookCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                String accessToken = loginResult.getAccessToken().getToken();
                if(accessToken != null){
                    MobileAPI.startExchangeToken(ctx, "Facebook", accessToken);
                }
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException exception) {
                Log.d("DEBUG", "In Facebook fail login.");
            }
        });

        _btnTwitterLogin = (TwitterLoginButton) _rootView.findViewById(R.id.twitterLoginButton);
        _btnTwitterLogin.setCallback(new Callback<TwitterSession>() {
            @Override
            public void success(Result<TwitterSession> result) {
                TwitterAuthToken authToken = result.data.getAuthToken();
                // Joins token and secret with a pipe, e.g. token "abc" and secret "xyz" give
                // "abc|xyz", sent under the provider name "TwitterAndroid".
                String concatToken = String.format("%s|%s", authToken.token, authToken.secret);
                MobileAPI.startExchangeToken(ctx, "TwitterAndroid", concatToken);
            }
            @Override
            public void failure(TwitterException exception) {
                Log.d("DEBUG", "In Twitter fail login.");
            }
        });



        Bundle extrasTxtBoxIcon = new Bundle();
        extrasTxtBoxIcon.putInt(RESOURCE_ID_EXTRA, R.id.login_EmailIcon);
        // The email row's asset goes to R.id.login_EmailIcon, applied as image or background
        // depending on that view's type.
        AssetRepository.getAssetContentAsync(this.getContext(), loginConfig.getSetting("login_screen_email_login_email_input_row_bg_asset").Asset, ASSET_REQUEST_KEY, extrasTxtBoxIcon);

        _txtEmail = (EditText)_rootView.findViewById(R.id.login_EmailEditText);
        _txtEmail.setOnFocusChangeListener(new View.OnFocusChangeListener(){
            @Override
            public void onFocusChange(View v, boolean hasFocus){
                if(!hasFocus){
                    closeKeyboard(v.getContext(), v);
                }
            }
        });

        Bundle extrasTxtBoxIcon2 = new Bundle();
        extrasTxtBoxIcon2.putInt(RESOURCE_ID_EXTRA, R.id.login_PasswordIcon);
        AssetRepository.getAssetContentAsync(this.getContext(), loginConfig.getSetting("login_screen_email_login_password_input_row_bg_asset").Asset, ASSET_REQUEST_KEY, extrasTxtBoxIcon2);

        _txtPassword = (EditText)_rootView.findViewById(R.id.login_PasswordEditText);
        // Any of the previous, done, go or next keyboard actions submits the login without the
        // validation dialog, so empty fields make it return silently; returning true marks the
        // action as consumed.
        _txtPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                switch (actionId) {
                    case EditorInfo.IME_ACTION_PREVIOUS:
                    case EditorInfo.IME_ACTION_DONE:
                    case EditorInfo.IME_ACTION_GO:
                    case EditorInfo.IME_ACTION_NEXT:
                        emailLogin(v, false);
                        handled = true;
                        break;
                    default:
                        break;
                }
                return handled;
            }
        });

        _txtPassword.setOnFocusChangeListener(new View.OnFocusChangeListener(){
            @Override
            public void onFocusChange(View v, boolean hasFocus){
                if(!hasFocus){
                    closeKeyboard(v.getContext(), v);
                }
            }
        });

        Bundle extrasEmailLoginBtn = new Bundle();
        extrasEmailLoginBtn.putInt(RESOURCE_ID_EXTRA, R.id.login_EmailLoginButton);
        AssetRepository.getAssetContentAsync(this.getContext(), loginConfig.getSetting("login_screen_login_btn_bg_asset").Asset, ASSET_REQUEST_KEY, extrasEmailLoginBtn);

        ImageButton emailLoginButton = (ImageButton)_rootView.findViewById(R.id.login_EmailLoginButton);
        emailLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the keyboard action, the button shows a dialog when a field is empty.
                emailLogin(v, true);
            }
        });

        View forgotYourPasswordView = _rootView.findViewById(R.id.login_ForgotYourPassword);
        final LoginFragment fragment = this;
        forgotYourPasswordView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the current email text so the reset screen opens prefilled with it.
                Fragment nextFrag = ForgotPasswordFragment.newInstance(_txtEmail.getText().toString());
                // Replaces whatever fills _rootView's parent container and adds the change to the
                // back stack as "Login", so Back returns to this screen.
                fragment.getFragmentManager().beginTransaction()
                        .replace(((ViewGroup)_rootView.getParent()).getId(), nextFrag, LoginFragment.class.getName())
                        .addToBackStack("Login")
                        .commit();
            }
        });
        TextView forgotTextView = ((TextView)forgotYourPasswordView);
        // Draws the "forgot your password" text underlined so it reads as a link.
        forgotTextView.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);

        return _rootView;

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        _facebookCallbackManager.onActivityResult(requestCode, resultCode, data);

        // The same result goes to both SDKs; each acts only on the request codes of its own login
        // flow.
        _btnTwitterLogin.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Saves the token, starts fetching the user's total score, then has the host close this
     * fragment.
     */
    private void loginComplete(String token){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        preferences.edit().putString("access_token", token).apply();
        MetricRepository.getMyTotalScoreAsync(getContext());
        _listener.onFragmentClose();
    }

    private void closeKeyboard(Context context, View v) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    private void emailLogin(View view, boolean showValidationMessage){
        closeKeyboard(this.getContext(), view);
        String email = _txtEmail.getText().toString();
        String password = _txtPassword.getText().toString();
        if(email.length() == 0 || password.length() == 0){
            if (showValidationMessage) {
                showAnErrorMessage("Required Fields Empty", "Email, Password, and Password Confirmation must all be completed to sign up.");
            }
            return;
        }
        MobileAPI.startEmailLogin(this.getContext(), email, password);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof OnFragmentCloseListener) {
            _listener = (OnFragmentCloseListener) context;
        } else {
            // Attaching to an activity that cannot receive the close notification fails at once
            // rather than at the end of login.
            throw new RuntimeException(context.toString() + " must implement OnFragmentCloseListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        _listener = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Skips registering when onCreateView already did, since EventBus rejects a duplicate
        // registration.
        if(!EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        // Results posted while stopped are not delivered to this fragment.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe
    public void onTokenExchanged(TokenExchangeResult result){
        // Success is an exact match on this status string; any other status shows the server's own
        // message.
        if("com.pelvalia.commlib.SUCCESS".equals(result.Status)){
            if(result.IsNewUser){
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
                // A new user's token is stored but loginComplete is not called; the registration
                // screen replaces this one without a back-stack entry, so Back does not return
                // here.
                preferences.edit().putString("access_token", result.LocalToken2.AccessToken).apply();
                RegistrationFragment nextFrag= RegistrationFragment.newInstance(result.User);
                getFragmentManager().beginTransaction()
                        .replace(((ViewGroup)_rootView.getParent()).getId(), nextFrag, null)
                        .commit();
            }
            else {
                loginComplete(result.LocalToken2.AccessToken);
            }
        }
        else{
            showAnErrorMessage("Error", result.Message);
        }
    }

    @Subscribe
    public void onEmailLoginCompleted(AssetContentResponse.EmailLoginResult result){
        if("com.pelvalia.commlib.SUCCESS".equals(result.Status)){
            // Any status other than the success string gives the same generic message, whatever
            // the cause.
            loginComplete(result.LocalToken2.AccessToken);
        }
        else{
            showAnErrorMessage("Login Unsuccessful", "Email address was not found or password was incorrect.");
        }
    }

    @Subscribe
    public void OnAssetContentRetrieved(final AssetContentResponse content){
        // Same dispatch as on the forgot-password screen: the key picks the root background or the
        // view whose id is in the extras, and changes run on the UI thread.
        String requestKey = content.getRequestKey();
        if(requestKey.equalsIgnoreCase(FRAGMENT_BACKGROUND_REQUEST_KEY)){
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    _rootView.setBackground(content.getDrawableContent());
                }
            });
        }
        else if(requestKey.equalsIgnoreCase(ASSET_REQUEST_KEY)){
            Bundle extras = content.getExtras();
            int resourceId = extras.getInt(RESOURCE_ID_EXTRA);
            final View targetView = _rootView.findViewById(resourceId);
            if(targetView != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(targetView instanceof ImageView){
                            ((ImageView)targetView).setImageDrawable(content.getDrawableContent());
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
     * Posted to the UI thread because EventBus handlers may call this off it; the OK button only
     * dismisses.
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
