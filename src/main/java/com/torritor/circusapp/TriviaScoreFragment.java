/*
 * Shows the result of a finished trivia set: the correct-answer count, points earned, header
 * images and buttons to replay the set or go to the next one. newInstance puts the response set in
 * a static field and the id, score and attempted count in the arguments; onCreateView reads them,
 * requests images tagged with their target view id, and posts the response set once. Image and
 * points results return as EventBus messages handled by the two subscriber methods. Both buttons
 * replace this fragment in its own container with a new TriviaSetFragment and add the change to
 * the back stack.
 */
package com.torritor.circusapp;

import android.annotation.SuppressLint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvalia.mobileapilib.Repositories.AssetRepository;
import com.pelvalia.mobileapilib.Repositories.MobileAppRepository;
import com.pelvalia.mobileapilib.Repositories.TriviaRepository;
import com.pelvalia.mobileapilib.eventBusMessages.AssetContentResponse;
import com.pelvalia.mobileapilib.eventBusMessages.TriviaSetResponseSetResult;
import com.pelvalia.mobileapilib.models.MobileAppModuleConfig;
import com.pelvalia.mobileapilib.models.TriviaSet;
import com.pelvalia.mobileapilib.models.TriviaSetResponseSet;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * {@link Fragment} subclass.
 * Use the {@link TriviaScoreFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class TriviaScoreFragment extends Fragment {
    private static final String ARG_TRIVIA_SET_ID = "trivia-set-key";
    private static final String ARG_SCORE ="score";
    private static final String ARG_ATTEMPTED ="attempted";

    /**
     * Extras key under which each asset request carries the id of the ImageView its drawable is
     * for; all requests share ASSET_REQUEST_KEY, so this id is what routes a response to its view.
     */
    private static final String RESOURCE_ID_EXTRA = "ResourceId";
    private static final String ASSET_REQUEST_KEY ="TriviaScoreFragment_AssetRequest";

    /**
     * Static, so it is shared by all instances and kept outside the arguments bundle; newInstance
     * sets it, and the next onCreateView posts it and clears it.
     */
    private static TriviaSetResponseSet _responseSet;

    private String _triviaSetId;
    private int _score;
    private int _attempted;

    private View _triviaScoreView;

    public TriviaScoreFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param triviaSetId Id of the trivia set that was played.
     * @param responseSet Responses given for the trivia set.
     * @return A new instance of fragment TriviaScoreFragment.
     */
    public static TriviaScoreFragment newInstance(String triviaSetId, TriviaSetResponseSet responseSet) {
        // responseSet must be non-null, since its Attempted and Score are read just below.
        _responseSet = responseSet;
        TriviaScoreFragment fragment = new TriviaScoreFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TRIVIA_SET_ID, triviaSetId);
        args.putInt(ARG_ATTEMPTED, responseSet.Attempted);
        args.putInt(ARG_SCORE, responseSet.Score);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            _triviaSetId = getArguments().getString(ARG_TRIVIA_SET_ID);
            _attempted = getArguments().getInt(ARG_ATTEMPTED);
            _score = getArguments().getInt(ARG_SCORE);
        }
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        _triviaScoreView = inflater.inflate(R.layout.fragment_trivia_score, container, false);
        // Registered before the requests below are sent so their responses reach
        // onAssetContentAvailable.
        EventBus.getDefault().register(this);

        // Captured for the click listeners, where this refers to the anonymous listener instead.
        final Fragment fragment = this;
        Typeface arvoBoldTypeFace = Typeface.createFromAsset(getContext().getAssets(), "fonts/Arvo-Bold.ttf");

        TextView scoreTotal = (TextView) _triviaScoreView.findViewById(R.id.triviaScore_PointsEarnedText);
        scoreTotal.setTypeface(arvoBoldTypeFace);

        // Module configs looked up by name; each setting read below must exist, since its Asset is
        // read directly.
        MobileAppModuleConfig triviaConfig = MobileAppRepository.getMobileApp().getModuleConfigOrDefault("trivia");
        MobileAppModuleConfig learnEarnConfig = MobileAppRepository.getMobileApp().getModuleConfigOrDefault("learnAndEarn");
        Bundle extras;

        // A fresh Bundle per request keeps each request's target view id separate.
        extras = new Bundle(); extras.putInt(RESOURCE_ID_EXTRA, R.id.triviaScore_ScoreHeader);
        AssetRepository.getAssetContentAsync(getActivity(), triviaConfig.getSetting("trivia_scoreboard_header_asset").Asset, ASSET_REQUEST_KEY, extras);

        extras = new Bundle(); extras.putInt(RESOURCE_ID_EXTRA, R.id.triviaScore_CongratsHeader);
        AssetRepository.getAssetContentAsync(getActivity(), triviaConfig.getSetting("trivia_points_earned_screen_congrats_asset").Asset, ASSET_REQUEST_KEY, extras);

        TextView scoreText = (TextView) _triviaScoreView.findViewById(R.id.triviaScore_ScoreText);
        scoreText.setTypeface(arvoBoldTypeFace);
        // Locale.US keeps the digits ASCII; with score 3 and attempted 5 the text reads "You
        // answered 3/5 correctly!".
        scoreText.setText(String.format(Locale.US, "You answered %d/%d correctly!", _score, _attempted));

        ImageButton nextLevelButton = (ImageButton) _triviaScoreView.findViewById(R.id.triviaScore_NextLevelButton);
        nextLevelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                List<TriviaSet> _triviaSets;
                // Stays null if the current id is not in the list, and that null is then passed to
                // TriviaSetFragment.newInstance.
                String nextTriviaSetId =null;
                try {
                    _triviaSets = TriviaRepository.getTriviaSets(fragment.getContext());
                    // Pick the set after the current one, wrapping around to the first
                    for (int iTriviaSet=0;iTriviaSet<_triviaSets.size(); iTriviaSet++)
                    {
                        // Ids are compared ignoring case. With three sets and the current one at
                        // index 2, iTriviaSet+1 is 3, equal to the size, so the first set's id is
                        // taken; at index 0 the next is index 1.
                        if(_triviaSets.get(iTriviaSet).Id.equalsIgnoreCase(_triviaSetId))
                        {
                            if ((iTriviaSet+1) == _triviaSets.size())
                            {
                                nextTriviaSetId = _triviaSets.get(0).Id;
                            }else
                                {
                                    nextTriviaSetId = _triviaSets.get(iTriviaSet + 1).Id;
                            }
                            break;
                        }
                    }
                } catch (IOException e) {
                    // If the sets cannot be loaded the user stays on this screen, since no
                    // transaction is started.
                    e.printStackTrace();
                    return;
                }

                // The parent view's id serves as the container, so the new fragment takes this
                // one's place, and Back returns here.
                fragment.getFragmentManager()
                        .beginTransaction()
                        .replace(((ViewGroup)_triviaScoreView.getParent()).getId(), TriviaSetFragment.newInstance(nextTriviaSetId), "TriviaSetFrag")
                        .addToBackStack("TriviaSetFrag")
                        .commit();
            }
        });

        extras = new Bundle(); extras.putInt(RESOURCE_ID_EXTRA, R.id.triviaScore_NextLevelButton);
        AssetRepository.getAssetContentAsync(getContext(), learnEarnConfig.getSetting("learn_and_earn_points_earned_next_level_btn_bg_asset").Asset, ASSET_REQUEST_KEY, extras);

        ImageButton playAgainButton = (ImageButton) _triviaScoreView.findViewById(R.id.triviaScore_PlayAgainButton);
        playAgainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Replays the same set by starting a new TriviaSetFragment with the current id.
                fragment.getFragmentManager()
                        .beginTransaction()
                        .replace(((ViewGroup)_triviaScoreView.getParent()).getId(), TriviaSetFragment.newInstance(_triviaSetId), "TriviaSetFrag")
                        .addToBackStack("TriviaSetFrag")
                        .commit();
            }
        });

        extras = new Bundle(); extras.putInt(RESOURCE_ID_EXTRA, R.id.triviaScore_PlayAgainButton);
        AssetRepository.getAssetContentAsync(getContext(), learnEarnConfig.getSetting("learn_and_earn_points_earned_play_again_btn_bg_asset").Asset, ASSET_REQUEST_KEY, extras);

        // Posted only on the first view creation after newInstance; clearing the field makes a
        // later onCreateView skip the post.
        if (_responseSet !=null) {
            TriviaRepository.postTriviaSetResponseSetAsync(_responseSet);
            _responseSet =null;
        }

        return _triviaScoreView;
    }

    @Override
    public void onStart() {
        super.onStart();
        if(!EventBus.getDefault().isRegistered(this))
        {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe
    public void onAssetContentAvailable(final AssetContentResponse content){
        // Responses for other keys, including those requested by other fragments, are ignored.
        if(content.getRequestKey().equalsIgnoreCase(ASSET_REQUEST_KEY)){
            int resourceId = content.getExtras().getInt(RESOURCE_ID_EXTRA);
            final ImageView targetView = (ImageView)_triviaScoreView.findViewById(resourceId);

            // A response whose id matches no view in this layout is dropped here.
            if(null != targetView){
                // The handler may run on the posting thread, so the drawable is set on the UI
                // thread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        targetView.setImageDrawable(content.getDrawableContent());
                    }
                });
            }
        }
    }

    @Subscribe
    public void onTriviaSetResponseSetAccepted(final TriviaSetResponseSetResult result){
        // Zero or negative points leave the points text as the layout defined it.
        if (result.getPointsEarned() >0)
        {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    TextView scoreTotal = (TextView) _triviaScoreView.findViewById(R.id.triviaScore_PointsEarnedText);
                    scoreTotal.setText(String.format(Locale.US, "%d", result.getPointsEarned()));
                }
            });
        }
    }
}
