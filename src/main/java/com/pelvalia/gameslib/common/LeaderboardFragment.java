/*
 * Shows one leaderboard page, described by a ContentPage that arrives as JSON and is parsed with
 * Gson in onCreate. onCreateView shows the ScoreTracker total and requests each page element's
 * asset for the view tagged with that element's ContentElementKey. It then asks MetricRepository
 * for the scores that match the page key. Replies arrive on the EventBus: asset drawables go to
 * the view whose id was sent, and all three score responses funnel into onScoresAvailable. That
 * method fills one tagged row per score and hides the remaining rows up to row 10.
 */
package com.pelvalia.gameslib.common;

import android.annotation.SuppressLint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.pelvalia.gameslib.R;
import com.pelvalia.mobileapilib.Repositories.AssetRepository;
import com.pelvalia.mobileapilib.Repositories.MetricRepository;
import com.pelvalia.mobileapilib.Repositories.MobileAppRepository;
import com.pelvalia.mobileapilib.eventBusMessages.AssetContentResponse;
import com.pelvalia.mobileapilib.eventBusMessages.DailyLeaderboardResponse;
import com.pelvalia.mobileapilib.eventBusMessages.LeaderboardResponse;
import com.pelvalia.mobileapilib.eventBusMessages.MyScoresResponse;
import com.pelvalia.mobileapilib.models.ContentPage;
import com.pelvalia.mobileapilib.models.ContentPageElement;
import com.pelvalia.mobileapilib.models.MetricScore;
import com.pelvalia.mobileapilib.models.ScoreTracker;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class LeaderboardFragment extends Fragment
{

    /**
     * Bundle key for the JSON page passed to newInstance.
     */
    private static final String ARG_SERIALIZED_PAGE = "serialized-page";
    private static final String ASSET_REQUEST_KEY = "LeaderboardFragment_AssetRequest";
    private static final String RESOURCE_ID_EXTRA = "ResourceId";
    /**
     * These ContentPageKey values decide which scores are requested and whether the rows show a
     * rank.
     */
    private static final String PAGE_MY_SCORES = "RinglingLeaderboardMyScores";
    private static final String PAGE_ALL_SCORES = "RinglingLeaderboardAllScores";
    private static final String PAGE_DAILY_LEADERBOARD = "RinglingLeaderboardDaily";

    private View _leaderboardView;

    /**
     * Stays null when no arguments were given, yet onCreateView reads its Elements and
     * ContentPageKey.
     */
    private ContentPage _currentPage;

    public LeaderboardFragment()
    {
        // Required empty public constructor
    }

    public static LeaderboardFragment newInstance(String serializedPage)
    {
        LeaderboardFragment fragment = new LeaderboardFragment();
        Bundle args = new Bundle();
        args.putString(ARG_SERIALIZED_PAGE, serializedPage);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (getArguments() != null)
        {
            Gson gson = new Gson();
            String serializedPage = getArguments().getString(ARG_SERIALIZED_PAGE);
            // Gson fills the ContentPage fields from the JSON members with matching names.
            _currentPage = gson.fromJson(serializedPage, ContentPage.class);
        }
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        _leaderboardView = inflater.inflate(R.layout.fragment_leaderboard, container, false);

        // Apply the Arvo-Bold font to various text items
        Typeface fontTypeFace = Typeface.createFromAsset(getContext().getAssets(), "fonts/Arvo-Bold.ttf");
        TextView scoreTotal = (TextView)_leaderboardView.findViewById(R.id.leaderboardScoreTotal);
        scoreTotal.setTypeface(fontTypeFace);
        // The total is shown without padding, unlike the "%03d" title in the action bar.
        scoreTotal.setText(Integer.toString(ScoreTracker.getCurrentTotal()));

        // Registering before the asset and score requests lets their replies be delivered; onStart
        // then skips registering again.
        EventBus.getDefault().register(this);

        // An element with no view tagged by its ContentElementKey gets no request. The target is
        // sent by view id because the reply handler looks views up by id.
        for (ContentPageElement element : _currentPage.Elements) {
            View currentView = _leaderboardView.findViewWithTag(element.ContentElementKey);
            if (currentView != null) {
                Bundle extras = new Bundle();
                extras.putInt(RESOURCE_ID_EXTRA, currentView.getId());

                AssetRepository.getAssetContentAsync(getActivity(), element.Asset, ASSET_REQUEST_KEY, extras);
            }
        }

        // A page key other than these three requests no scores, so the rows keep their layout
        // state.
        switch (_currentPage.ContentPageKey) {
            case PAGE_MY_SCORES:
                MetricRepository.getMyScoresAsync(getContext());
                break;
            case PAGE_ALL_SCORES:
                MetricRepository.getLeaderboardAsync(getContext(), MobileAppRepository.getMobileApp().PrimaryMetricId);
                break;
            case PAGE_DAILY_LEADERBOARD:
                MetricRepository.getDailyLeaderboardAsync(getContext(), MobileAppRepository.getMobileApp().PrimaryMetricId);
                break;
        }

        return _leaderboardView;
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
        // onStart registers the instance if needed, so it is always registered by the time onStop
        // runs.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void OnAssetContentRetrieved(final AssetContentResponse content)
    {
        String key = content.getRequestKey();
        if (key.equalsIgnoreCase(ASSET_REQUEST_KEY))
        {
            // Only replies carrying this fragment's request key are handled, and the target is
            // found by the id sent in the request's extras.
            int rid = content.getExtras().getInt(RESOURCE_ID_EXTRA);
            final ImageView targetView = (ImageView)_leaderboardView.findViewById(rid);
            // The guidance and score headers take the drawable as image content; any other element
            // takes it as its background.
            if (rid == R.id.leaderboardGuidanceHeader) {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        targetView.setImageDrawable(content.getDrawableContent());
                    }
                });
            } else if (rid == R.id.leaderboardScoreHeader) {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        targetView.setImageDrawable(content.getDrawableContent());
                    }
                });
            } else {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        targetView.setBackground(content.getDrawableContent());
                    }
                });
            }
        }
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void onMyScoresAvailable(MyScoresResponse response) {
        // Each score handler unwraps its response into onScoresAvailable; which one fires depends
        // on the request made in onCreateView.
        MetricScore[] scores = response.getScores();
        onScoresAvailable(scores);
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void onLeaderboardAvailable (LeaderboardResponse response) {
        MetricScore[] scores = response.getScores();
        onScoresAvailable(scores);
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void onDailyLeaderboardAvailable(DailyLeaderboardResponse response) {
        MetricScore[] scores = response.getScores();
        onScoresAvailable(scores);
    }

    /**
     * Rows are numbered from 1 in their tags, so scores[0] fills scoreBar1, scoreLabel1 and
     * scoreValue1. With 3 scores, rows 1 to 3 are shown and filled, and rows 4 to 10 are hidden.
     */
    private void onScoresAvailable(final MetricScore[] scores) {
        final Typeface fontTypeFace = Typeface.createFromAsset(getContext().getAssets(), "fonts/Arvo-Bold.ttf");
        getActivity().runOnUiThread(new Runnable() {
            @SuppressLint("SetTextI18n")
            public void run() {
                for (int iScore = 1; iScore <= scores.length; iScore++) {
                    String scoreIndex = Integer.toString(iScore);
                    View row = _leaderboardView.findViewWithTag("scoreBar" + scoreIndex);
                    row.setVisibility(View.VISIBLE);

                    MetricScore score = scores[iScore - 1];
                    TextView label = (TextView) _leaderboardView.findViewWithTag("scoreLabel" + scoreIndex);
                    label.setTypeface(fontTypeFace);
                    TextView value = (TextView) _leaderboardView.findViewWithTag("scoreValue" + scoreIndex);
                    value.setTypeface(fontTypeFace);

                    // On the my-scores page each row is labelled with its metric name. Other pages
                    // show the row's position as its rank and the subject name, so the array order
                    // is the ranking order.
                    if (_currentPage.ContentPageKey.equalsIgnoreCase(PAGE_MY_SCORES)) {
                        label.setText(score.Metric.Name.toUpperCase());
                    } else {
                        TextView rank = (TextView) _leaderboardView.findViewWithTag("rankValue" + scoreIndex);
                        rank.setTypeface(fontTypeFace);
                        rank.setText(scoreIndex);
                        label.setText(score.SubjectName.toUpperCase());
                    }
                    value.setText(Integer.toString(score.Total));
                }

                // Starts just after the last filled row; with 10 or more scores the loop does not
                // run.
                for (int iNoScore = scores.length + 1; iNoScore <= 10; iNoScore++) {
                    View row = _leaderboardView.findViewWithTag("scoreBar" + Integer.toString(iNoScore));
                    row.setVisibility((View.GONE));
                }
            }
        });
    }
}
