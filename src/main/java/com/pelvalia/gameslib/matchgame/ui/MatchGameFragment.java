/*
 * Hosts one round of the match game for a given number of suits. On view creation it builds a deck
 * and a CardMatchingGame and publishes that game in the static field that holders and the adapter
 * read. It then lays out a grid whose header, level name and column count depend on the suit
 * count. The game calls reverseUnmatchedCards after each choice and calls showScore once every
 * card is matched, which replaces this fragment with a score screen.
 */
package com.pelvalia.gameslib.matchgame.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelvalia.gameslib.R;
import com.pelvalia.gameslib.common.GameActivity;
import com.pelvalia.gameslib.common.GameScoreFragment;
import com.pelvalia.gameslib.matchgame.model.CardMatchingGame;
import com.pelvalia.gameslib.matchgame.model.PlayingDeck;

public class MatchGameFragment
    extends Fragment
{
    private static final String ARG_NUMBER_OF_SUITS = "number-of-suits";
    /**
     * Static, so only one game exists at a time. Each new view creation replaces it, and
     * CardViewHolder and MatchGameRecyclerViewAdapter reach it here rather than through this
     * fragment.
     */
    public static CardMatchingGame game;

    private int _numberOfSuits;
    private String _difficultyLevelName;
    private RecyclerView matchRecyclerView;



    /**
     * The suit count travels in the arguments bundle and is read back in onCreate.
     */
    public static MatchGameFragment newInstance(int numberOfSuits) {
        MatchGameFragment fragment = new MatchGameFragment();

        Bundle args = new Bundle();
        args.putInt(ARG_NUMBER_OF_SUITS, numberOfSuits);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
        _numberOfSuits = getArguments().getInt(ARG_NUMBER_OF_SUITS);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_match_game, container, false);

        // setupGame must run first, because setupUi hands the new game to the adapter.
        setupGame();
        setupUi(view);

        return view;
    }

    private void setupUi(View view) {

        AppCompatImageView headerImage = (AppCompatImageView) view.findViewById(R.id.iv_match_header);

        // header, level name and grid width depend on the number of suits
        int numberColumns;
        switch(_numberOfSuits) {
            case MatchGameActivity.BEGINNER:
                headerImage.setImageResource(R.drawable.memorymatchmenuscreenheader1);
                _difficultyLevelName = "Beginner";
                // 12 cards in 3 columns make 4 rows. Intermediate's 16 cards fill a 4 by 4 grid,
                // and advanced's 20 cards fill 5 rows of 4.
                numberColumns = 3;
                break;
            case MatchGameActivity.INTERMEDIATE:
                headerImage.setImageResource(R.drawable.memorymatchmenuscreenheader2);
                _difficultyLevelName = "Intermediate";
                numberColumns = 4;
                break;
            // Any count other than 6 or 8 is treated as the advanced level.
            default:
                headerImage.setImageResource(R.drawable.memorymatchmenuscreenheader3);
                _difficultyLevelName = "Advanced";
                numberColumns = 4;
                break;
        }

        matchRecyclerView = (RecyclerView) view.findViewById(R.id.rv_match_tiles);
        matchRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), numberColumns));
        matchRecyclerView.setHasFixedSize(true);
        matchRecyclerView.setAdapter(new MatchGameRecyclerViewAdapter(game, numberColumns));
    }

    private void setupGame() {
        PlayingDeck deck = new PlayingDeck(_numberOfSuits);
        game = new CardMatchingGame(this, deck);
    }

    public void reverseUnmatchedCards() {
        for (int cardIdx = 0; cardIdx < game.getNumCards(); cardIdx++) {
            CardViewHolder cardViewHolder = (CardViewHolder)(matchRecyclerView.findViewHolderForAdapterPosition(cardIdx));
            // holders of cards not laid out are not available
            if (cardViewHolder != null) {
                cardViewHolder.flipCard();
            }
        }
    }

    /**
     * _difficultyLevelName is set in setupUi, so the app action key is, for example,
     * "CompleteMemoryMatchBeginner".
     */
    public void showScore() {
        String congratsHeaderKey = "memory_match_points_earned_screen_congrats_asset";
        // instantiate score fragment
        String appActionKey = "CompleteMemoryMatch" + _difficultyLevelName;
        // The score screen is switched in under the tag MatchGameFragment, the same tag the game
        // fragment was shown with.
        GameScoreFragment scoreFragment = GameScoreFragment.newInstance("learnAndEarnMemoryMatch", congratsHeaderKey, appActionKey);
        ((GameActivity)getActivity()).switchFragment(scoreFragment, "MatchGameFragment");
    }
}
