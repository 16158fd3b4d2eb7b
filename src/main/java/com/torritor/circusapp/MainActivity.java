package com.torritor.circusapp;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.pelvalia.commonlib.OnFragmentCloseListener;
import com.pelvalia.loginlib.LoginHelper;
import com.pelvalia.loginlib.SplashScreenFragment;
import com.pelvalia.menulib.NavMenuFragment;
import com.pelvalia.mobileapilib.MobileAPI;
import com.pelvalia.mobileapilib.Repositories.MetricRepository;
import com.pelvalia.mobileapilib.Repositories.MobileAppRepository;
import com.pelvalia.mobileapilib.models.MobileApp;
import com.pelvalia.mobileapilib.models.NavMenuItem;
import com.pelvalia.mobileapilib.models.ScoreTracker;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterCore;

import java.io.IOException;

import io.fabric.sdk.android.Fabric;

/**
 * The app's start and the host of its screens: the login screens until a user is known, then the
 * home menu, whose tiles lead to every part of the app.
 */
public class MainActivity extends AppCompatActivity implements NavMenuFragment.OnNavMenuItemSelectedListener,
        OnFragmentCloseListener, PollQuestionFragment.OnPollQuestionAnsweredListener {

    private static final String HOME_MENU_KEY = "Home";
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
    private View _spinner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        _spinner = findViewById(R.id.main_spinner);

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

    private void showHome() {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_container, CustomHomeFragment.newInstance(NavMenuFragment.MENU_TYPE_NAV_MENU, HOME_MENU_KEY))
                .commit();
        MetricRepository.getMyTotalScoreAsync(this);
    }

    private void switchFragment(Fragment fragment, String tag) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_container, fragment, tag)
                .addToBackStack(tag)
                .commit();
    }

    /**
     * The login screens call this, mostly from background threads, once a user is known.
     */
    @Override
    public void onFragmentClose() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                showHome();
            }
        });
    }

    @Override
    public void onNavMenuItemSelected(String menuType, String menuKey, NavMenuItem navMenuItem) {
        switch (menuType) {
            case NavMenuFragment.MENU_TYPE_NAV_MENU:
                break;
        }
    }

    @Override
    public void onPollQuestionAnswered(String pollQuestionId, String pollResponseValue, Context context) {
        switchFragment(new PollResponseSummaryFragment(), "PollResponseSummary");
    }

    public void startAcousticService(boolean beat, boolean longMsg, boolean shortMsg, boolean freq) {
        _acoustic.startAcousticService(beat, longMsg, shortMsg, freq);
    }

    public void stopAcousticService() {
        _acoustic.stopAcousticService();
    }

    public void startSpinner() {
        _spinner.setVisibility(View.VISIBLE);
    }

    public void stopSpinner() {
        _spinner.setVisibility(View.GONE);
    }
}
