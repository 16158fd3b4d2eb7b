/*
 * Shows the result screen after a game round, with the points earned, header images and two
 * navigation buttons. newInstance takes a module config key, the setting key of the
 * congratulations header and an app action key. The app action is logged only on first view
 * creation, but every view creation requests the drawables from AssetRepository, each tagged with
 * a request key and a ResourceId extra. Replies come back on the EventBus. onAssetContentAvailable
 * routes each drawable to the root background or to the ImageView whose id was sent, and
 * onAppActionAccepted writes the earned points. Play Again pops one back stack entry and Next
 * Level pops two.
 */
package com.pelvalia.gameslib.common;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvalia.gameslib.R;
import com.pelvalia.mobileapilib.Repositories.AssetRepository;
import com.pelvalia.mobileapilib.Repositories.MobileAppRepository;
import com.pelvalia.mobileapilib.eventBusMessages.AssetContentResponse;
import com.pelvalia.mobileapilib.eventBusMessages.LogAppActionResult;
import com.pelvalia.mobileapilib.models.MobileAppModuleConfig;

import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class GameScoreFragment extends Fragment {
    /**
     * Bundle keys for the three newInstance arguments, read back in onCreate.
     */
    private static final String ARG_MODULE_CONFIG_KEY = "module-config-key";
    private static final String ARG_CONGRATS_HEADER_KEY = "congrats-header-key";
    private static final String ARG_APP_ACTION_KEY = "app-action-key";

    /**
     * One request key serves every drawable meant for an ImageView, and the ResourceId extra tells
     * their replies apart. The background has its own key because it goes on the root view
     * instead.
     */
    private static final String ASSET_REQUEST_KEY = "MatchScoreFragment_AssetRequest";
    private static final String FRAGMENT_BACKGROUND_REQUEST_KEY = "GameScoreFragment_Background";
    private static final String RESOURCE_ID_EXTRA = "ResourceId";

    /**
     * These stay null if the fragment was created without arguments.
     */
    private String _moduleConfigKey;
    private String _congratsHeaderKey;
    private String _appActionKey;

    /**
     * The event handlers look up their target views under this root, so it is set before
     * registering on the bus.
     */
    private View _gameScoreView;

    public GameScoreFragment() {
    }

    /**
     * Keeping the values in the arguments Bundle lets a fragment recreated through the empty
     * constructor read them again in onCreate.
     */
    public static GameScoreFragment newInstance(String moduleConfigKey, String congratsHeaderKey, String appActionKey) {
        GameScoreFragment fragment = new GameScoreFragment();
        Bundle args = new Bundle();
        args.putString(ARG_MODULE_CONFIG_KEY, moduleConfigKey);
        args.putString(ARG_CONGRATS_HEADER_KEY, congratsHeaderKey);
        args.putString(ARG_APP_ACTION_KEY, appActionKey);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            _moduleConfigKey = getArguments().getString(ARG_MODULE_CONFIG_KEY);
            _congratsHeaderKey = getArguments().getString(ARG_CONGRATS_HEADER_KEY);
            _appActionKey = getArguments().getString(ARG_APP_ACTION_KEY);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        _gameScoreView = inflater.inflate(R.layout.fragment_game_score, container, false);
        // Registered before the app action and asset requests below, so responses that arrive
        // before onStart are still delivered. onStart then skips registering again.
        EventBus.getDefault().register(this);

        // Call the logAppAction only once, when the fragment is first created.
        if(savedInstanceState == null) {
            // Its LogAppActionResult fills the points text in onAppActionAccepted. A recreated view
            // gets that text back from its saved state (the layout's freezesText).
            MobileAppRepository.logAppActionAsync(_appActionKey);
        }

        // One typeface serves both the points text and the score text.
        Typeface fontTypeFace = Typeface.createFromAsset(getContext().getAssets(), "fonts/Arvo-Bold.ttf");

        TextView pointsEarnedText = (TextView)_gameScoreView.findViewById(R.id.gameScore_PointsEarnedText);
        pointsEarnedText.setTypeface(fontTypeFace);

        // The learnAndEarn config supplies the background and both button images, the leaderboard
        // config supplies the score header, and the game's own module config supplies the
        // congratulations header.
        MobileAppModuleConfig learnEarnConfig = MobileAppRepository.getMobileApp().getModuleConfigOrDefault("learnAndEarn");
        // The background request carries no extras; its reply is matched by
        // FRAGMENT_BACKGROUND_REQUEST_KEY alone.
        AssetRepository.getAssetContentAsync(getActivity(), learnEarnConfig.getSetting("learn_and_earn_screen_bg_asset").Asset, FRAGMENT_BACKGROUND_REQUEST_KEY, null);

        // Each image request carries its own Bundle naming the view its drawable belongs to.
        Bundle extras = new Bundle();
        extras.putInt(RESOURCE_ID_EXTRA, R.id.gameScore_ScoreHeader);
        MobileAppModuleConfig leaderboardConfig = MobileAppRepository.getMobileApp().getModuleConfigOrDefault("leaderboard");
        AssetRepository.getAssetContentAsync(getActivity(),
                leaderboardConfig.getSetting("leaderboard_scores_screen_header_asset").Asset,
                ASSET_REQUEST_KEY, extras);

        extras = new Bundle();
        extras.putInt(RESOURCE_ID_EXTRA, R.id.gameScore_CongratsHeader);

        MobileAppModuleConfig gameModuleConfig = MobileAppRepository.getMobileApp().getModuleConfigOrDefault(_moduleConfigKey);
        AssetRepository.getAssetContentAsync(getActivity(),
        gameModuleConfig.getSetting(_congratsHeaderKey).Asset,
        ASSET_REQUEST_KEY, extras);

        TextView congratsTextbox = (TextView)_gameScoreView.findViewById(R.id.gameScore_ScoreText);
        congratsTextbox.setTypeface(fontTypeFace);

        ImageButton nextLevelButton = (ImageButton)_gameScoreView.findViewById(R.id.gameScore_NextLevelButton);
        nextLevelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first pop removes this score screen and the second removes the screen
                // beneath it, landing two entries down the back stack.
                getFragmentManager().popBackStack();
                getFragmentManager().popBackStack();
            }
        });

        extras = new Bundle();
        extras.putInt(RESOURCE_ID_EXTRA, R.id.gameScore_NextLevelButton);
        AssetRepository.getAssetContentAsync(getContext(),
                learnEarnConfig.getSetting("learn_and_earn_points_earned_next_level_btn_bg_asset").Asset,
                ASSET_REQUEST_KEY, extras);

        ImageButton playAgainButton = (ImageButton)_gameScoreView.findViewById(R.id.gameScore_PlayAgainButton);
        playAgainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A single pop removes only this score screen and returns to the screen pushed
                // just before it.
                getFragmentManager().popBackStack();
            }
        });

        extras = new Bundle();
        extras.putInt(RESOURCE_ID_EXTRA, R.id.gameScore_PlayAgainButton);
        AssetRepository.getAssetContentAsync(getContext(),
                learnEarnConfig.getSetting("learn_and_earn_points_earned_play_again_btn_bg_asset").Asset,
                ASSET_REQUEST_KEY, extras);

        return _gameScoreView;
    }

    @Override
    public void onStart() {
        super.onStart();
        if(!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        // onStart registers the instance if it is not registered yet, so it is always registered
        // by the time onStop runs.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe
    public void onAssetContentAvailable(final AssetContentResponse content) {
        // Request keys are compared ignoring case, and replies with any other key, such as those
        // made by other fragments, are ignored.
        String key = content.getRequestKey();
        if (key.equalsIgnoreCase(FRAGMENT_BACKGROUND_REQUEST_KEY)) {
            // With the default thread mode, a subscriber runs on the thread that posted the event,
            // so view changes are sent to the UI thread.
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    _gameScoreView.setBackground(content.getDrawableContent());
                }
            });
        }
        else if (key.equalsIgnoreCase(ASSET_REQUEST_KEY)) {
            // The id is the one put in the request's extras, e.g. gameScore_PlayAgainButton for
            // that button's image. ImageButton is an ImageView, so both button images take this
            // path. An id with no matching view leaves the reply unused.
            int rid = content.getExtras().getInt(RESOURCE_ID_EXTRA);
            final ImageView targetView = (ImageView) _gameScoreView.findViewById(rid);
            if (targetView != null) {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                            targetView.setImageDrawable(content.getDrawableContent());
                    }
                });
            }
        }
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void onAppActionAccepted(final LogAppActionResult result) {
        // Only a positive count is written; zero or less leaves the text as it is.
        if (result.getPointsEarned() > 0) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    TextView pointsEarnedText = (TextView)_gameScoreView.findViewById(R.id.gameScore_PointsEarnedText);
                    // With Locale.US the digits stay ASCII whatever the device locale is, so 25
                    // shows as "25".
                    String scoreText = String.format(Locale.US, "%d", result.getPointsEarned());
                    pointsEarnedText.setText(scoreText);
                }
            });
        }
    }
}
