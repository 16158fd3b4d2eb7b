/*
 * Builds and runs a sign-up screen with three routes to an account: Facebook or Twitter sign-in,
 * whose tokens go to MobileAPI for exchange, and an email form checked locally before
 * MobileAPI.startEmailSignUp is called. Server replies and downloaded artwork arrive as EventBus
 * events, so the fragment registers in onCreateView, re-registers in onStart and unregisters in
 * onStop. Asset requests carry a request key and, where several share one key, a view id in the
 * extras bundle that sends each drawable to its view. On success the returned access token is
 * stored, and then either a RegistrationFragment replaces this one or the host activity, which
 * onAttach requires to be an OnFragmentCloseListener, is told to close it.
 */
package com.pelvalia.loginlib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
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
import com.pelvalia.mobileapilib.Repositories.MobileAppRepository;
import com.pelvalia.mobileapilib.eventBusMessages.AssetContentResponse;
import com.pelvalia.mobileapilib.eventBusMessages.EmailSignupResult;
import com.pelvalia.mobileapilib.eventBusMessages.TokenExchangeResult;
import com.pelvalia.mobileapilib.models.MobileAppModuleConfig;
import com.pelvalia.mobileapilib.models.User;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class SignUpFragment extends Fragment {

    /**
     * Key of the view id placed in an asset request's extras bundle. OnAssetContentRetrieved reads
     * it back from the response to find the view that gets the drawable.
     */
    private static final String RESOURCE_ID_EXTRA             = "ResourceId";
    /**
     * Request key used only for the whole-screen background. Its handler never reads extras, so
     * that request is sent with a null bundle.
     */
    private static final String FRAGMENT_BACKGROUND_REQUEST_KEY = "SignUpFragment_Background";
    /**
     * Request key shared by every per-view asset request. Responses carrying it are told apart
     * only by the RESOURCE_ID_EXTRA view id in their extras.
     */
    private static final String ASSET_REQUEST_KEY             = "SignUpFragment_AssetRequest";

    /**
     * Kept as a field because onActivityResult must pass results back to this button after the
     * Twitter sign-in activity returns.
     */
    private TwitterLoginButton _btnTwitterLogin;
    /**
     * Created in onCreateView and needed by onActivityResult, which therefore must not run before
     * the view has been created.
     */
    private CallbackManager _facebookCallbackManager;
    /**
     * Set in onAttach and cleared in onDetach. loginComplete calls it, so that call must happen
     * while the fragment is attached.
     */
    private OnFragmentCloseListener _listener;
    private View _rootView;
    private EditText _txtEmail;
    private EditText _txtPassword;
    private EditText _txtConfirmPassword;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Held in a final local so the Facebook and Twitter callbacks below can pass it to
        // MobileAPI after onCreateView has returned.
        final Context ctx = getContext();

        // The SDK is initialised before the layout is inflated, because the layout holds the
        // Facebook login button.
        FacebookSdk.sdkInitialize(getActivity().getApplicationContext());

        // Registration happens here, before any asset request is sent, so replies to those
        // requests can reach OnAssetContentRetrieved. onStart checks isRegistered, because
        // EventBus rejects registering the same subscriber twice.
        _rootView = inflater.inflate(R.layout.sign_up_fragment, container, false);
        // Register the fragment to receive events
        EventBus.getDefault().register(this);

        // Get the configuration for the login module
        MobileAppModuleConfig loginConfig = MobileAppRepository.getMobileApp().getModuleConfigOrDefault("login");

        // Each screen asset is named by a key in the login module config; the response comes back
        // later as an AssetContentResponse event.
        AssetRepository.getAssetContentAsync(
                getContext(),
                loginConfig.getSetting("signup_screen_bg_asset").Asset,
                FRAGMENT_BACKGROUND_REQUEST_KEY,
                null);

        // The header view id goes into the extras so the shared ASSET_REQUEST_KEY response can be
        // sent to the header view.
        Bundle extras = new Bundle();
        extras.putInt(RESOURCE_ID_EXTRA, R.id.signUp_Header);
        AssetRepository.getAssetContentAsync(
                getContext(),
                loginConfig.getSetting("signup_screen_header_bg_asset").Asset,
                ASSET_REQUEST_KEY,
                extras);

        // Clears any cached Facebook session, so pressing the button starts a fresh login and
        // produces a new token.
        LoginManager.getInstance().logOut();

        LoginButton  fbloginButton = (LoginButton)_rootView.findViewById(R.id.facebookLoginButton);
        // Asks only for the email permission. setFragment makes the SDK start its login activity
        // from this fragment, so the result comes back through this fragment's onActivityResult.
        fbloginButton.setReadPermissions("email");
        fbloginButton.setFragment(this);

        _facebookCallbackManager = CallbackManager.Factory.create();

        fbloginButton.registerCallback(
                _facebookCallbackManager,
                new FacebookCallback<LoginResult>() {

                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        // The token is sent to the server under the provider name "Facebook". The
                        // reply comes back as a TokenExchangeResult event handled by
                        // onTokenExchanged.
                        String accessToken = loginResult.getAccessToken().getToken();

                        if (accessToken != null) {
                            MobileAPI.startExchangeToken(ctx, "Facebook", accessToken);
                        }
                    }
                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        // Errors and cancels are only logged or ignored; the user stays on this
                        // screen with no message.
                        Log.d("DEBUG", "In Facebook fail login.");
                    }
                });

        _btnTwitterLogin = (TwitterLoginButton)_rootView.findViewById(R.id.twitterLoginButton);
        _btnTwitterLogin.setCallback(new Callback<TwitterSession>() {
            @Override
            public void success(final Result<TwitterSession> result) {
                TwitterAuthToken authToken = result.data.getAuthToken();
                // Twitter needs both token and secret, so they are joined with a pipe; for token
                // "abc" and secret "xyz" the string sent is "abc|xyz" under provider
                // "TwitterAndroid".
                String concatToken = String.format("%s|%s", authToken.token, authToken.secret);
                MobileAPI.startExchangeToken(ctx, "TwitterAndroid", concatToken);
            }
            @Override
            public void failure(TwitterException exception) {
                Log.d("DEBUG", "In Twitter fail login.");
            }
        });

        Bundle emailIconExtras = new Bundle();
        emailIconExtras.putInt(RESOURCE_ID_EXTRA, R.id.signUp_EmailIcon);
        AssetRepository.getAssetContentAsync(
                getContext(),
                loginConfig.getSetting("signup_form_screen_Email_input_row_bg_asset").Asset,
                ASSET_REQUEST_KEY,
                emailIconExtras);

        _txtEmail = (EditText)this._rootView.findViewById(R.id.signUp_EmailEditText);
        // Losing focus hides the soft keyboard. The password fields below use the same listener.
        _txtEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    closeKeyboard(v.getContext(), v);
                }
            }
        });

        Bundle passwordIconExtras = new Bundle();
        passwordIconExtras.putInt(RESOURCE_ID_EXTRA, R.id.signUp_PasswordIcon);
        AssetRepository.getAssetContentAsync(
                getContext(),
                loginConfig.getSetting("signup_form_screen_Password_input_row_bg_asset").Asset,
                ASSET_REQUEST_KEY,
                passwordIconExtras);

        _txtPassword = (EditText)this._rootView.findViewById(R.id.signUp_PasswordEditText);
        // Each of the four IME actions submits the form, but with validation dialogs turned off
        // for empty fields and mismatches. Any other action returns false, so the keyboard handles
        // it as it normally would.
        _txtPassword.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                switch(actionId){
                    case EditorInfo.IME_ACTION_GO:
                    case EditorInfo.IME_ACTION_NEXT:
                    case EditorInfo.IME_ACTION_DONE:
                    case EditorInfo.IME_ACTION_PREVIOUS:
                        emailSignUp(v, false);
                        handled = true;
                        break;
                }
                return handled;
            }
        });
        _txtPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    closeKeyboard(v.getContext(), v);
                }
            }
        });

        Bundle confirmPasswordIconExtras = new Bundle();
        confirmPasswordIconExtras.putInt(RESOURCE_ID_EXTRA, R.id.signUp_ConfirmPasswordIcon);
        AssetRepository.getAssetContentAsync(
                getContext(),
                loginConfig.getSetting("signup_form_screen_ConfirmPassword_input_row_bg_asset").Asset,
                ASSET_REQUEST_KEY,
                confirmPasswordIconExtras);

        _txtConfirmPassword = (EditText)this._rootView.findViewById(R.id.signUp_ConfirmPasswordEditText);
        _txtConfirmPassword.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                switch(actionId){
                    case EditorInfo.IME_ACTION_GO:
                    case EditorInfo.IME_ACTION_NEXT:
                    case EditorInfo.IME_ACTION_DONE:
                    case EditorInfo.IME_ACTION_PREVIOUS:
                        emailSignUp(v, false);
                        handled = true;
                        break;
                }
                return handled;
            }
        });
        _txtConfirmPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    closeKeyboard(v.getContext(), v);
                }
            }
        });

        Bundle signUpButtonExtras = new Bundle();
        signUpButtonExtras.putInt(RESOURCE_ID_EXTRA, R.id.signUp_EmailSignUpButton);
        AssetRepository.getAssetContentAsync(
                getContext(),
                loginConfig.getSetting("signup_form_screen_signup_btn_bg_asset").Asset,
                ASSET_REQUEST_KEY,
                signUpButtonExtras);

        // A tap on the button submits with validation dialogs on, so empty fields and mismatched
        // passwords are reported here, unlike IME submits.
        ImageButton emailSignUpButton = (ImageButton) _rootView.findViewById(R.id.signUp_EmailSignUpButton);
        emailSignUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                emailSignUp(v, true);
            }
        });

        final Uri termsAndConditionsUri =
                Uri.parse(
                        loginConfig.getSetting("signup_screen_terms_agreement_text").SettingValue);

        // The span offsets below are character indexes into this exact sentence. Indexes 35 to 56
        // cover " terms and conditions" including the space before it, and 61 to 75 cover "privacy
        // policy", the last 14 characters. Editing the text means recomputing them.
        SpannableString ss = new SpannableString("By signing up you are accepting the terms and conditions and privacy policy");
        // Tapping the span opens the configured URL in whatever app handles ACTION_VIEW.
        // updateDrawState underlines the text and colours it red.
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, termsAndConditionsUri);
                startActivity(browserIntent);
            }
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(true);
                ds.setColor(Color.parseColor("red"));
            }
        };
        ss.setSpan(clickableSpan, 35, 56, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        final Uri privacyPolicyUri =
                Uri.parse(loginConfig.getSetting("signup_screen_privacy_policy_url").SettingValue);

        // The second span works the same way but opens the privacy policy URL read from config
        // above.
        clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, privacyPolicyUri);
                startActivity(browserIntent);
            }
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(true);
                ds.setColor(Color.parseColor("red"));
            }
        };
        ss.setSpan(clickableSpan, 61, 75, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        TextView txtTermsAndConditions = (TextView)_rootView.findViewById(R.id.signUp_TermsAndConditionsText);
        txtTermsAndConditions.setText(ss);
        // ClickableSpans react to taps only when the TextView uses LinkMovementMethod. The
        // transparent highlight stops the tapped text from being shaded.
        txtTermsAndConditions.setMovementMethod(LinkMovementMethod.getInstance());
        txtTermsAndConditions.setHighlightColor(Color.TRANSPARENT);
        // The font is read from the app's assets folder each time the view is created.
        Typeface arvoBoldTypeFace =
                Typeface.createFromAsset(getContext().getAssets(), "fonts/Arvo-Bold.ttf");
        txtTermsAndConditions.setTypeface(arvoBoldTypeFace);

        return _rootView;
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is handed to both SDKs. Each one matches the request code of its own login
        // activity, so whichever provider started the sign-in receives it.
        _facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
        _btnTwitterLogin.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Store token in shared prefs, and tell the activity to advance.
     */
    private void loginComplete(String token) {
        // Get a reference to the default shared preferences file of the application.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // Store the local auth token
        preferences.edit().putString("access_token", token).apply();

        // Runs after the token is saved, so the host activity can read access_token from
        // preferences once it advances.
        _listener.onFragmentClose();
    }

    public void closeKeyboard(Context context, View v) {
        // Hides the keyboard for the window that holds v. Flag 0 gives no extra conditions on
        // hiding it.
        InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    public void emailSignUp(View view, boolean showValidationMessage) {
        closeKeyboard(getContext(), view);
        User signUpDetails = new User();
        signUpDetails.Email = _txtEmail.getText().toString();
        signUpDetails.Password = _txtPassword.getText().toString();
        String confirmPassword = _txtConfirmPassword.getText().toString();

        if ((0 == signUpDetails.Email.length()) ||
            (0 == signUpDetails.Password.length()) ||
            (0 == confirmPassword.length())) {
            if (showValidationMessage) {
                showAnErrorMessage(
                        "Required Fields Empty",
                        "Email, Password, and Password Confirmation must all be completed to sign up.");
            }
        } else if (!signUpDetails.Password.equals(confirmPassword)) {
            if (showValidationMessage) {
                showAnErrorMessage(
                        "Password Mismatch",
                        "Password and Password Confirmation don't match.");
            }
        } else if (badpass(confirmPassword)) {
            showAnErrorMessage("Password Failure", "Password must contain both upper and lower case letters, a number, and a special character and be 6 characters minimum");
        } else {
            // No result is returned here; the server reply arrives as an EmailSignupResult event
            // handled by onEmailSignUpComplete.
            MobileAPI.startEmailSignUp(getContext(), signUpDetails);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host activity that does not implement the listener fails at once with a
        // RuntimeException, not later when loginComplete runs.
        if (context instanceof OnFragmentCloseListener) {
            _listener = (OnFragmentCloseListener) context;
        } else {
            throw new RuntimeException(
                    context.toString() +
                            " must implement OnFragmentCloseListener");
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
        // onCreateView has already registered on first display, so this only re-registers after
        // onStop has removed the subscription, for example on returning from another activity.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        // Unregistering here means events posted while the fragment is stopped, including asset
        // and sign-up replies, are not delivered to it.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Returns true (rejected) when any rule fails. Unchanged by toLowerCase means no upper-case
     * letter, unchanged by toUpperCase means no lower-case letter, and matching only letters,
     * digits and spaces means no special character; a number and 6 characters are also needed.
     * For example, "Abcdef" passes the first two checks but fails the third, "Abcde!" has no
     * number, while "Abcde1!" is accepted.
     */
    public Boolean badpass(String password){
        if (password.equals(password.toLowerCase()))
            return true;
        if (password.equals(password.toUpperCase()))
            return true;
        if (password.matches("[A-Za-z0-9 ]*"))
            return true;
        // Length is checked last, so "Ab1!" has every character class but is still rejected
        // because 4 is less than 6.
        if (!password.matches(".*[0-9].*") || password.length() < 6)
            return true;
        return false;
    }


    /**
     * Event bus listener for token exchange. If the user is new, redirect to the
     * registration fragment. Otherwise, store the token and call into _listener
     */
    @Subscribe
    public void onTokenExchanged(TokenExchangeResult result) {
        // Success is a fixed status string. Any other status, from server failure or bad
        // credentials, gives one general message.
        if ("com.pelvalia.commlib.SUCCESS".equals(result.Status)) {
            if (result.IsNewUser){
                // If the user is new, take them to be registered.

                // Get a reference to the default shared preferences file of the application.
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

                // Store the local auth token
                preferences.edit().putString("access_token", result.LocalToken2.AccessToken).apply();

                // Make sure communications opt in and partner communications opt in are set
                result.User.CommunicationsOptIn = true;
                // Both opt-ins are set on the User sent back by the server before it is passed to
                // RegistrationFragment.newInstance.
                result.User.PartnerCommunicationsOptIn = true;

                RegistrationFragment nextFrag = RegistrationFragment.newInstance(result.User);

                // The container id comes from the parent of this fragment's root view, so the
                // registration screen takes this screen's place. The back-stack entry lets Back
                // return to sign-up.
                this.getFragmentManager().beginTransaction()
                        .replace(((ViewGroup) _rootView.getParent()).getId(), nextFrag, null)
                        .addToBackStack("Registration")
                        .commit();
            } else {
                // An existing user skips registration: loginComplete saves the token and closes
                // this fragment through the listener.
                loginComplete(result.LocalToken2.AccessToken);
            }
        } else {
            showAnErrorMessage("Communication Failure", "Unable to connect with application server, or password not correct. Password must contain both upper and lower case letters, a number, and a special character, and be 6 characters minimum");
        }
    }

    @Subscribe
    public void onEmailSignUpComplete(EmailSignupResult result){
        // A successful email sign-up always takes the new-user path: token stored, opt-ins forced
        // on, and RegistrationFragment shown. Failure shows the server's own message.
        if("com.pelvalia.commlib.SUCCESS".equals(result.Status)){

            // Get a reference to the default shared preferences file of the application.
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

            // Store the local auth token
            preferences.edit().putString("access_token", result.LocalToken2.AccessToken).apply();

            // Make sure communications opt in and partner communications opt in are set
            result.User.CommunicationsOptIn = true;
            result.User.PartnerCommunicationsOptIn = true;

            RegistrationFragment nextFrag = RegistrationFragment.newInstance(result.User);

            this.getFragmentManager().beginTransaction()
                    .replace(((ViewGroup)_rootView.getParent()).getId(), nextFrag, null)
                    .addToBackStack("Registration")
                    .commit();
        } else {
            showAnErrorMessage("Error", result.Message);
        }
    }


    /**
     * When the assets are retrieved, they are delivered via an event.
     */
    @Subscribe
    public void OnAssetContentRetrieved(final AssetContentResponse content) {
        // we can have many assets asking at once, we need to distinguish this from other items
        String requestKey = content.getRequestKey();

        // Request keys are compared ignoring case. A key that matches neither constant is ignored,
        // which lets other fragments' asset replies pass without effect.
        if (requestKey.equalsIgnoreCase(FRAGMENT_BACKGROUND_REQUEST_KEY)) {
            // Update the UI on the UI thread
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    _rootView.setBackground(content.getDrawableContent());
                }
            });
        } else if (requestKey.equalsIgnoreCase(ASSET_REQUEST_KEY)) {
            // A missing RESOURCE_ID_EXTRA reads as 0; findViewById then finds no view and the
            // response is dropped by the null check.
            int resourceId = content.getExtras().getInt(RESOURCE_ID_EXTRA);

            final View targetView = _rootView.findViewById(resourceId);

            if (targetView != null) {
                // Update the UI on the UI thread
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // ImageViews, such as the form icons, get the drawable as their image; any
                        // other view, such as the header, gets it as its background.
                        if (targetView instanceof ImageView) {
                            ((ImageView)targetView).setImageDrawable(content.getDrawableContent());
                        } else {
                            targetView.setBackground(content.getDrawableContent());
                        }
                    }
                });
            }
        }
    }

    /**
     * Called from event handlers as well as UI listeners, so the dialog is always built on the UI
     * thread. The OK button's empty handler only closes the dialog.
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

                    }
                });
                alert.show();
            }
        });
    }
}
