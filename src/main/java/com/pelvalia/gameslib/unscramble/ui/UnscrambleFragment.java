/*
 * Drives one puzzle screen: it creates an UnscrambleGame for the chosen difficulty, loads the tile
 * pictures over the EventBus and hands them to UnscrambleView. Loading runs in two hops:
 * pullImages asks for the Unscrambler content gallery, the gallery event adds the level's
 * empty-tile drawable and requests the asset of every element on pages titled with the current
 * level, and each asset event adds a tile on the UI thread. Once enough tiles are in, the game is
 * shuffled, the tiles go to the view and the progress dialog closes. The difficulty must be set
 * before onCreateView, and events arrive only between onStart and onStop.
 */
package com.pelvalia.gameslib.unscramble.ui;

import android.app.ProgressDialog;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.pelvalia.gameslib.R;
import com.pelvalia.gameslib.common.GameActivity;
import com.pelvalia.gameslib.common.GameScoreFragment;
import com.pelvalia.gameslib.unscramble.model.UnscrambleGame;
import com.pelvalia.gameslib.unscramble.model.UnscrambleTile;
import com.pelvalia.mobileapilib.Repositories.AssetRepository;
import com.pelvalia.mobileapilib.Repositories.ContentGalleryRepository;
import com.pelvalia.mobileapilib.eventBusMessages.AssetContentResponse;
import com.pelvalia.mobileapilib.models.ContentGallery;
import com.pelvalia.mobileapilib.models.ContentPage;
import com.pelvalia.mobileapilib.models.ContentPageElement;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * UnscrambleFragment
 * <p>
 * Used for managing the game and the interaction between {@link UnscrambleActivity} and the {@link UnscrambleView}.
 */

public class UnscrambleFragment extends Fragment {

    /**
     * Each count is side squared minus one picture tiles: 3x3 gives 8, 4x4 gives 15 and 5x5 gives
     * 24. Play starts once images holds more than these, i.e. the empty tile and every picture tile.
     */
    private static final int ADVANCED_TILE_COUNT = 24;
    private static final int INTERMEDIATE_TILE_COUNT = 15;
    private static final int BEGINNER_TILE_COUNT = 8;

    private static final String TAG = "UnscrambleFragment";
    private static final String UNSCRAMBLER = "Unscrambler";

    /**
     * Null until setDifficulty runs; setupGame and the switches over it need a value, as a switch
     * on a null enum throws.
     */
    private UnscrambleGame.UnscrambleDifficulty difficulty;

    private static final String BEGINNER = "beginner";
    private static final String INTERMEDIATE = "intermediate";
    private static final String ADVANCED = "advanced";

    /**
     * Lowercase level word, matched against gallery page titles and compared in the asset handler.
     */
    private String difficultyName;

    private UnscrambleView unscrambleView;
    private TextView txtDifficulty;
    private TextView txtLevel;
    private ProgressDialog progressDialog;

    /**
     * Holds the empty-tile entry first, then picture tiles in arrival order; a new list replaces
     * it whenever a load starts.
     */
    private List<UnscrambleTile> images = new ArrayList<>();

    /**
     * Counts the image requests; each asset request carries the count, so that responses of an
     * earlier request are not added to the replaced images.
     */
    private int imagesRequest;

    @Override
    public void onStart() {
        super.onStart();

        // EventBus throws on a second register of the same subscriber, so the check keeps repeated
        // onStart calls harmless.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);

        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Guarded like onStop, so whichever unregisters second does nothing.
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);

        if (progressDialog != null)
            progressDialog.dismiss();

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume restarts loading with a fresh list, a new solved game and a new request
        // count, so responses to earlier requests are dropped.
        images = new ArrayList<>();
        setupGame();
        pullImages();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
        // A recreated fragment gets the difficulty it was playing, which onCreateView needs.
        if (savedInstanceState != null)
            setDifficulty((UnscrambleGame.UnscrambleDifficulty) savedInstanceState.getSerializable("difficulty"));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("difficulty", difficulty);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_unscramble, container, false);
        setupUi(view);
        setupGame();
        return view;
    }

    private void setupUi(View v) {

        // Shown at once and closed by setViewGameTiles when the level's tiles are in.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.show();

        unscrambleView = (UnscrambleView) v.findViewById(R.id.unscramble_view);

        final AppCompatImageView headerImage = (AppCompatImageView) v.findViewById(R.id.iv_puzzle_header);
        headerImage.setImageResource(R.drawable.ic_puzzle_instructions_header);

        txtDifficulty = (TextView) v.findViewById(R.id.txtDifficulty);
        txtLevel = (TextView) v.findViewById(R.id.txtLevel);

        setDifficultyTextView();

        applyFonts();

        ImageButton btnNext = (ImageButton) v.findViewById(R.id.btn_next);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reloadUnscrambleMoreDifficult();
            }
        });

        ImageButton btnReset = (ImageButton) v.findViewById(R.id.btn_reset);
        btnReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetGameTiles();
            }
        });

        Log.e("setupUI", "unscramble view (" + unscrambleView.getMeasuredWidth() + "," + unscrambleView.getMeasuredHeight() + ")");
    }

    /**
     * Starts a new game on the images already loaded, handing the tiles to the view before
     * shuffling.
     */
    private void resetGameTiles() {
        unscrambleView.setUnscrambleGame(new UnscrambleGame(difficulty));
        unscrambleView.setGameTiles(images);
        unscrambleView.getUnscrambleGame().shuffle();
        unscrambleView.invalidate();
    }

    /**
     * Cycles BEGINNER to INTERMEDIATE to ADVANCED and back to BEGINNER, then reloads the images
     * for the new level.
     */
    private void reloadUnscrambleMoreDifficult() {

        UnscrambleGame.UnscrambleDifficulty difficulty =
                this.difficulty == UnscrambleGame.UnscrambleDifficulty.BEGINNER ?
                        UnscrambleGame.UnscrambleDifficulty.INTERMEDIATE :
                        this.difficulty == UnscrambleGame.UnscrambleDifficulty.INTERMEDIATE ?
                                UnscrambleGame.UnscrambleDifficulty.ADVANCED :
                                UnscrambleGame.UnscrambleDifficulty.BEGINNER;

        // Replaced before the request so the next gallery event starts the list with the new
        // level's empty tile.
        images = new ArrayList<>();
        setDifficulty(difficulty);
        setupGame();

        setDifficultyTextView();

        pullImages();

    }

    private void applyFonts() {
        Typeface arvoBoldTypeFace = Typeface.createFromAsset(getContext().getAssets(), "fonts/Arvo-Bold.ttf");

        if (arvoBoldTypeFace != null) {
            txtDifficulty.setTypeface(arvoBoldTypeFace);
            txtLevel.setTypeface(arvoBoldTypeFace);
        }
    }

    private void setupGame() {
        unscrambleView.setUnscrambleGame(new UnscrambleGame(difficulty));
    }

    /**
     * Also sets difficultyName, which picks the gallery pages and the completion threshold.
     */
    public void setDifficulty(UnscrambleGame.UnscrambleDifficulty difficulty) {
        this.difficulty = difficulty;

        switch (difficulty) {

            case INTERMEDIATE:
                difficultyName = INTERMEDIATE;
                break;
            case ADVANCED:
                difficultyName = ADVANCED;
                break;
            default:
                difficultyName = BEGINNER;
                break;
        }
    }

    /**
     * Writes the level in capitals, e.g. DIFFICULTY: BEGINNER.
     */
    private void setDifficultyTextView() {
        {
            switch (difficulty) {

                case INTERMEDIATE:
                    txtDifficulty.setText(String.format("DIFFICULTY: %s", INTERMEDIATE.toUpperCase()));
                    break;
                case ADVANCED:
                    txtDifficulty.setText(String.format("DIFFICULTY: %s", ADVANCED.toUpperCase()));
                    break;
                default:
                    txtDifficulty.setText(String.format("DIFFICULTY: %s", BEGINNER.toUpperCase()));
                    break;
            }
        }
    }

    /**
     * The incremented count tags every asset request made for this load.
     */
    private void pullImages() {
        imagesRequest++;
        ContentGalleryRepository.getContentGalleryAsync(getActivity(), UNSCRAMBLER);
    }

    @Subscribe
    public void onUnscramblerImageAssetsAvailable(ContentGallery gallery) {
        if (gallery.ContentGalleryKey.equalsIgnoreCase(UNSCRAMBLER)) {
            addEmptyTileImage();

            for (ContentPage page : gallery.Pages) {
                if (page.Title.toLowerCase().contains(BEGINNER)) {
                    parsePage(page);
                } else if (page.Title.toLowerCase().contains(INTERMEDIATE)) {
                    parsePage(page);
                } else if (page.Title.toLowerCase().contains(ADVANCED)) {
                    parsePage(page);
                }
            }

        }
    }

    /**
     * The empty tile gets index tileCount + 1, e.g. 8 + 1 = 9 for beginner, and a drawable chosen
     * by level.
     */
    private void addEmptyTileImage() {
        int emptyResource;
        int tileCount;

        if (difficulty == UnscrambleGame.UnscrambleDifficulty.BEGINNER) {
            emptyResource = R.drawable.tile_0_beginner;
        } else if (difficulty == UnscrambleGame.UnscrambleDifficulty.INTERMEDIATE) {
            emptyResource = R.drawable.tile_0_intermediate;
        } else {
            emptyResource = R.drawable.tile_0_advanced;
        }

        tileCount = difficulty == UnscrambleGame.UnscrambleDifficulty.BEGINNER ? BEGINNER_TILE_COUNT :
                difficulty == UnscrambleGame.UnscrambleDifficulty.INTERMEDIATE ?
                        INTERMEDIATE_TILE_COUNT : ADVANCED_TILE_COUNT;

        Drawable emptySquare = ContextCompat.getDrawable(getActivity(), emptyResource);
        images.add(new UnscrambleTile(emptySquare, tileCount + 1));
    }

    /**
     * Before each asset request, the element's id is set from its content key and its modification
     * time is cleared.
     */
    private void parsePage(ContentPage page) {
        String lowercaseTitle = page.Title.toLowerCase();
        if (lowercaseTitle.contains(difficultyName)) {
            for (ContentPageElement element : page.Elements) {
                element.Id = element.ContentElementKey;
                element.LastModifiedDateTime = null;
                loadImageAssetForElement(element);
            }
        }
    }

    /**
     * sortOrder becomes the tile index and imagesRequest ties the response to this load;
     * OnAssetContentRetrieved reads both back from the response extras.
     */
    private void loadImageAssetForElement(ContentPageElement element) {
        Bundle attributes = new Bundle();
        attributes.putInt("sortOrder", element.SortOrder);
        attributes.putInt("imagesRequest", imagesRequest);
        AssetRepository.getAssetContentAsync(getActivity(), element.Asset, element.Asset.Name, attributes);
    }

    /**
     * Responses without extras or without sortOrder get -1 and are dropped. finalTileIndex is a
     * final copy so the Runnable can capture it.
     */
    @Subscribe
    public void OnAssetContentRetrieved(AssetContentResponse content) {
        final int finalTileIndex;
        int tileIndex = -1;
        if (content.getExtras() != null) {
            tileIndex = content.getExtras().getInt("sortOrder", -1);
        }
        finalTileIndex = tileIndex;

        if (finalTileIndex > -1) {
            if (content.getDrawableContent() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (content.getExtras().getInt("imagesRequest") != imagesRequest)
                            return;
                        Drawable tileImage = content.getDrawableContent();
                        images.add(new UnscrambleTile(tileImage, finalTileIndex));
                        Log.d("ASSET AVAILABLE", content.getRequestKey() + " " + finalTileIndex + " " + tileImage + " " + difficulty.ordinal());

                        // Thresholds count the empty tile too: for beginner the ninth entry (1
                        // empty + 8 pictures) passes size > 8. Any later response of the same load
                        // shuffles and hands the tiles over again.
                        if (difficultyName.equalsIgnoreCase(BEGINNER) && images.size() > BEGINNER_TILE_COUNT) {
                            setViewGameTiles();
                            if (progressDialog.isShowing())
                                progressDialog.dismiss();
                        } else if (difficultyName.equalsIgnoreCase(INTERMEDIATE) && images.size() > INTERMEDIATE_TILE_COUNT) {
                            setViewGameTiles();
                            if (progressDialog.isShowing())
                                progressDialog.dismiss();
                        } else if (difficultyName.equalsIgnoreCase(ADVANCED) && images.size() > ADVANCED_TILE_COUNT) {
                            setViewGameTiles();
                            if (progressDialog.isShowing())
                                progressDialog.dismiss();
                        }
                    }
                });
            } else {
                Log.e(TAG, "No drawable for 16843240");
            }
        }
    }

    /**
     * The model is shuffled before the view gets the list, and invalidate redraws with both.
     */
    private void setViewGameTiles() {
        if (progressDialog.isShowing())
            progressDialog.dismiss();

        unscrambleView.getUnscrambleGame().shuffle();
        unscrambleView.setGameTiles(images);
        unscrambleView.invalidate();
    }

    /**
     * Opens the score screen for learnAndEarnUnscrambler with a completion key such as
     * CompleteUnscramblerBeginner; the cast requires the host to be a GameActivity.
     */
    public void showScore() {
        String diff = "";

        switch (difficulty) {
            case INTERMEDIATE:
                diff = "Intermediate";
                break;
            case ADVANCED:
                diff = "Advanced";
                break;
            case BEGINNER:
                diff = "Beginner";
                break;
        }

        GameActivity gameActivity = (GameActivity) getActivity();
        gameActivity.switchFragment(GameScoreFragment.newInstance("learnAndEarnUnscrambler",
                "unscrambler_points_earned_screen_congrats_asset", "CompleteUnscrambler" + diff), "TriviaSetFrag");
    }

}
