/*
 * Supplies the grid with one CardViewHolder per card of the game, binding each position to the
 * card at the same index of the game's card list.
 */
package com.pelvalia.gameslib.matchgame.ui;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelvalia.gameslib.R;
import com.pelvalia.gameslib.matchgame.model.CardMatchingGame;
import com.pelvalia.gameslib.matchgame.model.PlayingCard;

import java.util.List;

public class MatchGameRecyclerViewAdapter
    extends RecyclerView.Adapter<CardViewHolder>
{
    private int size;
    private int numberOfColumns;

    public MatchGameRecyclerViewAdapter(CardMatchingGame game, int numberOfColumns) {
        List<PlayingCard> cards = game.getPlayingSet();
        // Taken once here, so getItemCount stays at the number of cards dealt.
        size = cards.size();
        this.numberOfColumns = numberOfColumns;
    }

    @Override
    public CardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.vh_tile, parent, false);

        // special handling for small tiles
        if (numberOfColumns == 3) {
            View cardView = view.findViewById(R.id.tile_card);
            cardView.getLayoutParams().width = (int)(view.getResources().getDimension(R.dimen.tile_size_3_col));
            cardView.getLayoutParams().height = (int)(view.getResources().getDimension(R.dimen.tile_size_3_col));
        }

        return new CardViewHolder(parent.getContext(), view);
    }

    @Override
    public void onBindViewHolder(CardViewHolder holder, int position) {
        // Reads the card from the static game in MatchGameFragment, not from the game passed to
        // the constructor.
        PlayingCard card = MatchGameFragment.game.getPlayingSet().get(position);
        holder.bind(card, position);
    }

    @Override
    public int getItemCount() {
        return size;
    }
}
