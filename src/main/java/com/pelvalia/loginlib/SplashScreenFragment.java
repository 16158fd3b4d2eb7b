/*
 * Shows a splash screen with a looping video or a still image as its background and up to three
 * buttons: log in, sign up, or continue for now as a ghost user. The login and signup buttons
 * replace this fragment in its container with the matching fragment. The later button starts a
 * ghost registration through MobileAPI. Button images and the registration result come back as
 * EventBus events, so the fragment is registered with EventBus from onCreateView or onStart until
 * onStop. A successful registration stores the access token and tells the host activity, through
 * OnFragmentCloseListener, to close the splash screen.
 */
package com.pelvalia.loginlib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.VideoView;

import com.pelvalia.commonlib.CommonSettings;
import com.pelvalia.commonlib.OnFragmentCloseListener;
import com.pelvalia.mobileapilib.MobileAPI;
import com.pelvalia.mobileapilib.Repositories.AssetRepository;
import com.pelvalia.mobileapilib.Repositories.MobileAppRepository;
import com.pelvalia.mobileapilib.eventBusMessages.AssetContentResponse;
import com.pelvalia.mobileapilib.eventBusMessages.RegistrationResult;
import com.pelvalia.mobileapilib.models.MobileAppModuleConfig;
import com.pelvalia.mobileapilib.models.MobileAppModuleSettingValue;

import java.io.File;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * The host activity must implement OnFragmentCloseListener, because onAttach throws otherwise and
 * a successful registration calls it.
 */
public class SplashScreenFragment extends Fragment {

    private static final String ARG_BACKGROUND_IS_VIDEO = "background-is-video";
    private static final String ARG_BACKGROUND_FILENAME = "background-filename";
    private static final String ARG_BACKGROUND_VIDEO_URI = "background-video-uri";

    /**
     * All three button image requests share this key, so OnAssetContentRetrieved tells them apart
     * by the view id carried in the RESOURCE_ID_EXTRA extra.
     */
    private static final String ASSET_REQUEST_KEY = "SplashScreenFragment_AssetRequest";
    private static final String RESOURCE_ID_EXTRA = "ResourceId";

    private OnFragmentCloseListener _listener;
    /**
     * These background settings are static, so every instance shares them, and the last onCreate
     * that had arguments decides what any instance's onCreateView shows.
     */
    private static boolean _backgroundIsVideo;
    private static String _backgroundFilename;
    private static Uri _backgroundVideoUri;

    /**
     * Kept so that click handlers can find the container id through this view's parent, and so
     * that asset responses can find their target button.
     */
    private View _rootView;

    public SplashScreenFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of this fragment using the provided values.
     * @param backgroundFilename The file containing the background video or image
     * @param backgroundIsVideo Whether the background file is a video
     * @return A new instance of fragment SplashScreenFragment
     */
    public static SplashScreenFragment newInstance(String backgroundFilename, boolean backgroundIsVideo) {
        SplashScreenFragment fragment = new SplashScreenFragment();
        Bundle args = new Bundle();
        args.putString(ARG_BACKGROUND_FILENAME, backgroundFilename);
        args.putBoolean(ARG_BACKGROUND_IS_VIDEO, backgroundIsVideo);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Use this factory method to create a new instance of this fragment using a URI.
     *
     * @param backgroundVideoUri The URI of a video to use as the background.
     * @return A new instance of fragment SplashScreenFragment.
     */
    public static SplashScreenFragment newInstance(Uri backgroundVideoUri) {
        SplashScreenFragment fragment = new SplashScreenFragment();
        Bundle args = new Bundle();
        // A Bundle holds the URI as a string, and onCreate parses it back.
        args.putString(ARG_BACKGROUND_VIDEO_URI, backgroundVideoUri.toString());
        // This factory stores no filename, which is how onCreate knows to read the URI instead.
        args.putBoolean(ARG_BACKGROUND_IS_VIDEO, true);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Both factories always set this key, so the default of true applies only to arguments
            // built some other way.
            _backgroundIsVideo = getArguments().getBoolean(ARG_BACKGROUND_IS_VIDEO, true);
            _backgroundFilename = getArguments().getString(ARG_BACKGROUND_FILENAME);

            // A missing filename means the URI factory was used.
            if (_backgroundFilename == null) {
                _backgroundVideoUri = Uri.parse(getArguments().getString(ARG_BACKGROUND_VIDEO_URI));
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        _rootView = inflater.inflate(R.layout.splash_screen_fragment, container, false);
        // The "login" module settings choose optional images for the three buttons below.
        MobileAppModuleConfig loginConfig = MobileAppRepository.getMobileApp().getModuleConfigOrDefault("login");
        MobileAppModuleSettingValue moduleSetting;
        // EventBus does not replay these events, so registering before the asset requests below
        // ensures their responses are delivered to this fragment.
        EventBus.getDefault().register(this);

        final SplashScreenFragment fragment = this;
        ImageButton loginButton = (ImageButton)_rootView.findViewById(R.id.splashScreen_LoginButton);
        if (loginButton != null) {
            loginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    // This clears the ghost-user flag that the later button sets.
                    myPrefs.edit().remove(CommonSettings.ghostUserPref).apply();
                    Fragment nextFrag = new LoginFragment();
                    // The container is found through the root view's parent, so the root view must
                    // still be attached when the button is clicked. The "Login" back stack entry
                    // lets Back return to the splash screen.
                    fragment.getFragmentManager().beginTransaction()
                            .replace(((ViewGroup) _rootView.getParent()).getId(), nextFrag, LoginFragment.class.getName())
                            .addToBackStack("Login")
                            .commit();
                }
            });

            // The request runs only when the setting exists. The button id travels in the extras,
            // so the response can be applied to this button. For example, the login id goes out
            // here and comes back in content.getExtras().
            moduleSetting = loginConfig.getSetting("splash_screen_login_button_bg_asset");
            if (moduleSetting != null) {
                Bundle extras = new Bundle();
                extras.putInt(RESOURCE_ID_EXTRA, R.id.splashScreen_LoginButton);
                AssetRepository.getAssetContentAsync(getContext(), moduleSetting.Asset, ASSET_REQUEST_KEY, extras);
            }
        }

        ImageButton signupButton = (ImageButton)_rootView.findViewById(R.id.splashScreen_SignupButton);
        if (signupButton != null) {
            signupButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Fragment nextFrag = new SignUpFragment();
                    fragment.getFragmentManager().beginTransaction()
                            .replace(((ViewGroup) _rootView.getParent()).getId(), nextFrag, SignUpFragment.class.getName())
                            .addToBackStack("SignUp")
                            .commit();
                }
            });

            moduleSetting = loginConfig.getSetting("splash_screen_signup_button_bg_asset");
            if (moduleSetting != null) {
                Bundle extras = new Bundle();
                extras.putInt(RESOURCE_ID_EXTRA, R.id.splashScreen_SignupButton);
                AssetRepository.getAssetContentAsync(getContext(), moduleSetting.Asset, ASSET_REQUEST_KEY, extras);
            }
        }

        // Captured at view creation, because the later button's handler needs a context when it
        // runs.
        final Context ctx=getContext();
        ImageButton laterButton = (ImageButton)_rootView.findViewById(R.id.splashScreen_LaterButton);
        if (laterButton != null) {
            laterButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    // The flag is written before registration starts, and the result arrives later
                    // in onRegistrationComplete.
                    myPrefs.edit().putBoolean(CommonSettings.ghostUserPref, true).apply();
                    MobileAPI.startGhostRegistration(ctx);
                }
            });

            moduleSetting = loginConfig.getSetting("splash_screen_maybelater_button_bg_asset");
            if (moduleSetting != null) {
                Bundle extras = new Bundle();
                extras.putInt(RESOURCE_ID_EXTRA, R.id.splashScreen_LaterButton);
                AssetRepository.getAssetContentAsync(getContext(), moduleSetting.Asset, ASSET_REQUEST_KEY, extras);
            }
        }

        // Serve background media...
        final VideoView videoView = (VideoView) _rootView.findViewById(R.id.splashScreen_VideoView);
        // With a filename, the video comes from a path. Without one, it comes from the URI that
        // onCreate parsed.
        if (_backgroundIsVideo) {
            if (_backgroundFilename != null) {
                videoView.setVideoPath(_backgroundFilename);
            } else {
                videoView.setVideoURI(_backgroundVideoUri);
            }
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Looping is set once the player is prepared, and playback starts only then.
                    mp.setLooping(true);
                    videoView.start();
                }
            });
        } else {
            // For an image, the filename is resolved inside the app's private files directory. If
            // the file can't be decoded, Drawable.createFromPath returns null, which leaves the
            // VideoView with no background.
            File filePath = getActivity().getFileStreamPath(_backgroundFilename);
            Drawable d = Drawable.createFromPath(filePath.toString());
            videoView.setBackground(d);
        }
        return _rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the listener fails here at attach time rather than later
        // at the first successful registration.
        if (context instanceof OnFragmentCloseListener) {
            _listener = (OnFragmentCloseListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentCloseListener");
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
        // On the first start, onCreateView has already registered the fragment. After onStop has
        // unregistered it, this registers it again. The check is needed because EventBus throws
        // when the same subscriber is registered twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        // Unregistering here means a stopped fragment gets no registration results or images.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe
    public void onRegistrationComplete(RegistrationResult result)
    {
        // Calling equals on the constant means a null Status falls through to the error branch
        // instead of throwing.
        if ("com.pelvalia.commlib.SUCCESS".equals(result.Status)) {
            SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // The token is stored in the default shared preferences under "access_token", and only
            // then is the host told to close.
            myPrefs.edit().putString("access_token", result.LocalToken2.AccessToken).apply();

            _listener.onFragmentClose();
        }
        else
        {
            // Any status other than the success constant is reported as a connection failure.
            showAnErrorMessage("Communication Failure", "Unable to connect with application server.");
        }
    }

    @Subscribe
    public void OnAssetContentRetrieved(final AssetContentResponse content) {
        // NavMenuFragment also subscribes to AssetContentResponse, so only responses with this
        // fragment's key are handled here.
        if (content.getRequestKey().equalsIgnoreCase(ASSET_REQUEST_KEY)) {
            int resourceId = content.getExtras().getInt(RESOURCE_ID_EXTRA);
            final View targetView = _rootView.findViewById(resourceId);
            if (targetView != null) {
                // The event may arrive on the thread that posted it, so view changes go through
                // the UI thread.
                this.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // ImageButton is a subclass of ImageView, so the splash buttons take the
                        // drawable as their image content.
                        if (targetView instanceof ImageView) {
                            ((ImageView)targetView).setImageDrawable(content.getDrawableContent());
                        } else if (targetView instanceof ImageButton) {
                            ((ImageView)targetView).setImageDrawable(content.getDrawableContent());
                        } else {
                            // Any other kind of view gets the drawable as its background instead.
                            targetView.setBackground(content.getDrawableContent());
                        }
                    }
                });
            }
        }
    }

    /**
     * Display alert with error message passed in as params.
     */
    private void showAnErrorMessage(final String title, final String message) {

        // This is called from the EventBus handler, which may run off the UI thread, so the dialog
        // is built and shown on the UI thread.
        this.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Show alert dialog
                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                alert.setTitle(title);
                alert.setMessage(message);

                // The button only dismisses the dialog and takes no action, so the user stays on
                // the splash screen and can try again.
                alert.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Canceled.
                    }
                });

                alert.show();
            }
        });
    }
}
