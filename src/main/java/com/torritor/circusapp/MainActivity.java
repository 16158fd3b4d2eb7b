package com.torritor.circusapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import com.google.gson.Gson;
import com.pelvalia.commonlib.OnFragmentCloseListener;
import com.pelvalia.eventslib.PlatformEventFragment;
import com.pelvalia.gallerylib.PhotoListFragment;
import com.pelvalia.gameslib.coloring.ColoringActivity;
import com.pelvalia.gameslib.matchgame.ui.MatchGameActivity;
import com.pelvalia.gameslib.unscramble.ui.UnscrambleActivity;
import com.pelvalia.lightshowlib.LightshowFragment;
import com.pelvalia.loginlib.LoginHelper;
import com.pelvalia.loginlib.SplashScreenFragment;
import com.pelvalia.menulib.NavMenuFragment;
import com.pelvalia.mobileapilib.MobileAPI;
import com.pelvalia.mobileapilib.Repositories.MenuRepository;
import com.pelvalia.mobileapilib.Repositories.MetricRepository;
import com.pelvalia.mobileapilib.Repositories.MobileAppRepository;
import com.pelvalia.mobileapilib.Repositories.PlatformEventRepository;
import com.pelvalia.mobileapilib.eventBusMessages.ContentPageResponse;
import com.pelvalia.mobileapilib.eventBusMessages.PlatformEventRegistrationsResult;
import com.pelvalia.mobileapilib.models.ContentPage;
import com.pelvalia.mobileapilib.models.MobileApp;
import com.pelvalia.mobileapilib.models.NavMenuItem;
import com.pelvalia.mobileapilib.models.PlatformEventRegistration;
import com.pelvalia.mobileapilib.models.ScoreTracker;
import com.pelvalia.photolib.CameraFragment;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterCore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import io.fabric.sdk.android.Fabric;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The app's start and the host of its screens: the login screens until a user is known, then the
 * home menu, whose tiles lead to every part of the app.
 */
public class MainActivity extends AppCompatActivity implements NavMenuFragment.OnNavMenuItemSelectedListener,
        OnFragmentCloseListener, PollQuestionFragment.OnPollQuestionAnsweredListener {

    private static final String HOME_MENU_KEY = "Home";
    private static final String SOUND_MENU_KEY = "SoundInteractionMenu";
    private static final String EVENTS_MENU_KEY = "Events";
    private static final String PERFORMERS_GALLERY_KEY = "Template_1";
    private static final String PERFORMER_INTERACTION_GALLERY_KEY = "PerformerInteraction1";
    /**
     * The request key under which CircusAcousticControllerObject asks for the page of a heard
     * sound code.
     */
    private static final String SOUND_CODE_REQUEST_KEY = "CircusAppMainActivity";
    private static final int PERMISSIONS_REQUEST = 1;
    /**
     * Length of the sound codes (the SoundCode of the PerformerInteraction1 pages) that are listened
     * for.
     */
    private static final int SOUND_CODE_LENGTH = 3;

    /**
     * Whether acoustic listening is wanted. Screens that pause it leave this set, so they can
     * restart it when they close.
     */
    public boolean acousticOn;
    private CircusAcousticControllerObject _acoustic;
    private boolean _listening;
    private View _spinner;
    /**
     * Set when the profile tile asks for the user's event QR code, which the next list of the
     * user's registrations brings.
     */
    private boolean _showRegistrationQRCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        _spinner = findViewById(R.id.main_spinner);
        // Only a video being prepared keeps the spinner on; Back from it, or from a video that
        // failed to load, takes the spinner away.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                if (!(getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof MediaViewerFragment)) {
                    stopSpinner();
                }
            }
        });

        MobileAPI.initialize(getApplicationContext());
        MobileApp app;
        try {
            app = MobileAppRepository.initializeMobileApp(this);
        } catch (IOException e) {
            throw new RuntimeException("The app's configuration could not be loaded", e);
        }
        ScoreTracker.initialize(getApplicationContext());
        NavMenuFragment.initialize(app.DefaultBackgroundAsset, null);
        if (!app.TwitterConsumerKey.isEmpty() && !app.TwitterConsumerSecret.isEmpty()) {
            Fabric.with(this, new TwitterCore(new TwitterAuthConfig(app.TwitterConsumerKey, app.TwitterConsumerSecret)));
        }
        _acoustic = new CircusAcousticControllerObject(getApplicationContext(), SOUND_CODE_LENGTH);
        EventBus.getDefault().register(this);
        EventBus.getDefault().register(_acoustic);
        MenuRepository.getMenuAsync(this, SOUND_MENU_KEY);

        // Listening for sound codes needs the microphone, the geofences need the location; both
        // are asked for at once, as a second request would cancel the first.
        List<String> wanted = new ArrayList<>();
        for (String permission : new String[]{android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.ACCESS_FINE_LOCATION}) {
            if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
                onPermissionGranted(permission);
            } else {
                wanted.add(permission);
            }
        }
        if (!wanted.isEmpty()) {
            ActivityCompat.requestPermissions(this, wanted.toArray(new String[0]), PERMISSIONS_REQUEST);
        }

        // Also hands the stored token to MobileAPI, so it runs on every start.
        boolean userLoggedIn = LoginHelper.IsUserLoggedIn(this);
        if (savedInstanceState == null) {
            if (userLoggedIn) {
                showHome();
            } else {
                Uri splashVideo = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.splash_background);
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.main_container, SplashScreenFragment.newInstance(splashVideo))
                        .commit();
            }
        }
    }

    @Override
    protected void onStart() {
        // Before the screens start, so that those that pause listening find it running.
        startAcousticService(false, true, false, false);
        super.onStart();
        LocalBroadcastManager.getInstance(this).registerReceiver(_geoFenceActions, new IntentFilter(GeoFenceTransponder.NOTIFICATION_INTENT));
    }

    @Override
    protected void onStop() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(_geoFenceActions);
        // After the screens stop, so that none restarts listening in the background.
        super.onStop();
        stopAcousticService();
    }

    /**
     * Each action of a crossed geofence is a message for the user.
     */
    private final BroadcastReceiver _geoFenceActions = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Toast.makeText(context, intent.getStringExtra(GeoFenceTransponder.NOTIFICATION_INTENT_EXTRA_ACTION), Toast.LENGTH_LONG).show();
        }
    };

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(_acoustic);
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * The Twitter kit returns its login to the activity; the login screen in the container takes
     * it from there.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Fragment screen = getSupportFragmentManager().findFragmentById(R.id.main_container);
        if (requestCode == TwitterAuthConfig.DEFAULT_AUTH_REQUEST_CODE && screen != null) {
            screen.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSIONS_REQUEST) {
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    onPermissionGranted(permissions[i]);
                }
            }
        }
    }

    private void onPermissionGranted(String permission) {
        if (permission.equals(android.Manifest.permission.RECORD_AUDIO)) {
            acousticOn = true;
            startAcousticService(false, true, false, false);
        } else {
            GeoFenceRepository.getGeoFenceListAsync(this);
        }
    }

    private void showHome() {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_container, CustomHomeFragment.newInstance(NavMenuFragment.MENU_TYPE_NAV_MENU, HOME_MENU_KEY))
                .commit();
        MetricRepository.getMyTotalScoreAsync(this);
    }

    /**
     * Sound codes and server answers arrive at any time, so the state may already be saved.
     */
    private void switchFragment(Fragment fragment, String tag) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_container, fragment, tag)
                .addToBackStack(tag)
                .commitAllowingStateLoss();
    }

    /**
     * The login screens call this, mostly from background threads, once a user is known.
     */
    @Override
    public void onFragmentClose() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The pop runs the transactions still pending, so a second login result finds the
                // home menu already shown.
                getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                if (!(getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof CustomHomeFragment)) {
                    showHome();
                }
            }
        });
    }

    /**
     * Each menu type carries in LinkURL what its repository put there: a gallery key, a page or a
     * poll question as JSON, a trivia set, photo gallery or event id, or an offer's URL.
     */
    @Override
    public void onNavMenuItemSelected(String menuType, String menuKey, NavMenuItem navMenuItem) {
        String link = navMenuItem.LinkURL;
        switch (menuType) {
            case NavMenuFragment.MENU_TYPE_NAV_MENU:
                openNavMenuLink(link);
                break;
            case NavMenuFragment.MENU_TYPE_CONTENT_GALLERY_LIST:
                switchFragment(NavMenuFragment.newInstance(NavMenuFragment.MENU_TYPE_CONTENT_GALLERY, link), link);
                break;
            case NavMenuFragment.MENU_TYPE_CONTENT_GALLERY:
                if (PERFORMERS_GALLERY_KEY.equalsIgnoreCase(menuKey)) {
                    switchFragment(PerformerFragment.newInstance(link, false), "PerformerFrag");
                } else if (PERFORMER_INTERACTION_GALLERY_KEY.equalsIgnoreCase(menuKey)) {
                    switchFragment(PerformerInteractionFragment.newInstance(link), "PerformerInteractionFrag");
                } else {
                    switchFragment(AboutShowFragment.newInstance(link), "AboutShowFrag");
                }
                break;
            case NavMenuFragment.MENU_TYPE_TRIVIA:
                switchFragment(TriviaSetFragment.newInstance(link), "TriviaSetFrag");
                break;
            case NavMenuFragment.MENU_TYPE_POLL:
                switchFragment(PollQuestionFragment.newInstance(link), "PollQuestionFrag");
                break;
            case NavMenuFragment.MENU_TYPE_PHOTO_GALLERY_LIST:
                switchFragment(PhotoListFragment.newInstance(3, link), "PhotoListFrag");
                break;
            case NavMenuFragment.MENU_TYPE_OFFER_COLLECTION:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
                break;
            case PlatformEventFragment.MENU_TYPE_PLATFORM_EVENT_LIST:
                // The registration comes back as a PlatformEventRegistration.
                PlatformEventRepository.submitPlatformEventRegistrationAsync(this, link);
                break;
        }
    }

    /**
     * A nav menu's links: "<menu type>:<key>" opens that menu, "url=<address>" opens the address,
     * and the others name a screen.
     */
    private void openNavMenuLink(String link) {
        if (link.contains("url=")) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link.split("url=")[1])));
        } else if (link.equals("userProfileWithQRCode")) {
            _showRegistrationQRCode = true;
            PlatformEventRepository.getPlatformEventRegistrationsAsync(this);
        } else if (link.equals("faq")) {
            switchFragment(new FAQListFragment(), "FAQListFrag");
        } else if (link.equals("lightshow")) {
            switchFragment(new LightshowFragment(), "LightshowFrag");
        } else if (link.equals("camera")) {
            switchFragment(new CameraFragment(), "CameraFrag");
        } else if (link.equals("learnAndEarn:memoryMatch")) {
            startActivity(new Intent(this, MatchGameActivity.class));
        } else if (link.equals("learnAndEarn:unscrambler")) {
            startActivity(new Intent(this, UnscrambleActivity.class));
        } else if (link.equals("learnAndEarn:coloring")) {
            startActivity(new Intent(this, ColoringActivity.class));
        } else if (link.contains(":")) {
            String menuType = link.substring(0, link.indexOf(':'));
            String menuKey = link.substring(link.indexOf(':') + 1);
            if (menuType.equals(PlatformEventFragment.MENU_TYPE_PLATFORM_EVENT_LIST)) {
                switchFragment(CustomPlatformEventFragment.newInstance(menuType, menuKey), menuKey);
            } else if (menuType.equals(NavMenuFragment.MENU_TYPE_NAV_MENU)) {
                // Sub-menus pause listening while they show.
                CustomNoAcousticFragment menu = new CustomNoAcousticFragment();
                menu.setArguments(NavMenuFragment.newInstance(menuType, menuKey).getArguments());
                switchFragment(menu, menuKey);
            } else {
                switchFragment(NavMenuFragment.newInstance(menuType, menuKey), menuKey);
            }
        }
    }

    private void showRegistrationQRCode(PlatformEventRegistration registration) {
        CustomPlatformEventQRCodeFragment qrCode = new CustomPlatformEventQRCodeFragment();
        qrCode.platformEventRegistration = registration;
        switchFragment(qrCode, "PlatformEventQRCodeFrag");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPlatformEventRegistered(PlatformEventRegistration registration) {
        showRegistrationQRCode(registration);
    }

    /**
     * Shows the QR code of the user's latest registration, or the events to register for when there
     * is none.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPlatformEventRegistrationsAvailable(PlatformEventRegistrationsResult result) {
        if (_showRegistrationQRCode) {
            _showRegistrationQRCode = false;
            List<PlatformEventRegistration> registrations = result.getRegistrations();
            if (registrations.isEmpty()) {
                openNavMenuLink(PlatformEventFragment.MENU_TYPE_PLATFORM_EVENT_LIST + ":" + EVENTS_MENU_KEY);
            } else {
                showRegistrationQRCode(registrations.get(registrations.size() - 1));
            }
        }
    }

    /**
     * The page of a heard sound code: its content is unlocked and the performer's page opens.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSoundCodePageAvailable(ContentPageResponse response) {
        if (SOUND_CODE_REQUEST_KEY.equals(response.getRequestKey()) && response.getPage() != null) {
            ContentPage page = response.getPage();
            Bundle extras = response.getextras();
            if (extras.getBoolean(PerformerFragment.CONTENT_PAGE_SHOULD_UNLOCK)) {
                PreferenceManager.getDefaultSharedPreferences(this).edit()
                        .putBoolean(page.ContentPageKey + "_ContentUnlocked", true).apply();
            }
            switchFragment(PerformerFragment.newInstance(new Gson().toJson(page),
                    extras.getBoolean(PerformerFragment.CONTENT_PAGE_SHOULD_AUTOPLAY)), "PerformerFrag");
        }
    }

    @Subscribe
    public void onGeoFencesAvailable(GeoFencesResult result) {
        GeoFenceTransponder.registerForAlerts(getApplicationContext(), result.getGeoFences());
    }

    @Override
    public void onPollQuestionAnswered(String pollQuestionId, String pollResponseValue, Context context) {
        switchFragment(new PollResponseSummaryFragment(), "PollResponseSummary");
    }

    /**
     * Listens only while listening is wanted, and starts the service once.
     */
    public void startAcousticService(boolean beat, boolean longMsg, boolean shortMsg, boolean freq) {
        if (acousticOn && !_listening) {
            _listening = true;
            _acoustic.startAcousticService(beat, longMsg, shortMsg, freq);
        }
    }

    public void stopAcousticService() {
        if (_listening) {
            _listening = false;
            _acoustic.stopAcousticService();
        }
    }

    public void startSpinner() {
        _spinner.setVisibility(View.VISIBLE);
    }

    public void stopSpinner() {
        _spinner.setVisibility(View.GONE);
    }
}
