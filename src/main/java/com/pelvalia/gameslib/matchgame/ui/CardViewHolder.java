/*
 * Shows one card tile in the grid and animates it between its back and its face. A click disables
 * the tile, passes its position to the shared game in MatchGameFragment and starts a two-phase
 * flip. The end of the flip-back phase swaps the image and starts the flip-front phase, and the
 * end of that phase toggles the face flag and re-enables the tile. The fragment calls flipCard
 * after each choice to bring the tile in line with the card's matched state.
 */
package com.pelvalia.gameslib.matchgame.ui;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.pelvalia.gameslib.R;
import com.pelvalia.gameslib.matchgame.model.PlayingCard;

public class CardViewHolder
    extends RecyclerView.ViewHolder
    implements View.OnClickListener, Animation.AnimationListener
{
    private Context context;
    private View viewItem;
    private int position;
    private PlayingCard card;
    private AppCompatImageView ivCard;
    /**
     * Tracks which side the image shows. It changes only when a flip-front phase ends, one phase
     * after the image swap.
     */
    private boolean isBackOfCardShowing = true;

    private Animation flipBackAnimation;
    private Animation flipFrontAnimation;

    public CardViewHolder(Context context, View itemView) {
        super(itemView);

        this.context = context;
        viewItem = itemView;
        viewItem.setOnClickListener(this);
        ivCard = (AppCompatImageView)viewItem.findViewById(R.id.iv_card);

        setupAnimation();
    }

    public void bind(PlayingCard card, int position) {
        this.card = card;
        this.position = position;
    }

    /**
     * Clicks on matched cards are ignored. The view stays disabled until the flip finishes, so a
     * second click cannot start another choice mid-flip.
     */
    public void onClick(View v) {
        if (!card.isMatched()) {
            viewItem.setEnabled(false);
            MatchGameFragment.game.chooseCardAtIndex(position);
            animateCard(flipBackAnimation);
        }
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        if (animation == flipBackAnimation) {
            if (isBackOfCardShowing) {
                ivCard.setImageResource(card.getImageResource());
            } else {
                ivCard.setImageResource(R.drawable.tile_topofcard);
            }
            animateCard(flipFrontAnimation);
        } else {
            isBackOfCardShowing = !isBackOfCardShowing;
            viewItem.setEnabled(true);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    private void setupAnimation() {
        flipBackAnimation = AnimationUtils.loadAnimation(context, R.anim.tile_flip_back);
        flipFrontAnimation = AnimationUtils.loadAnimation(context, R.anim.tile_flip_front);

        flipBackAnimation.setAnimationListener(this);
        flipFrontAnimation.setAnimationListener(this);
    }

    private void animateCard(Animation animation) {
        ivCard.clearAnimation();
        ivCard.setAnimation(animation);
        ivCard.startAnimation(animation);
    }

    /**
     * Turns face-up unmatched cards face down and face-down matched cards face up. A tile already
     * in the right state is left alone.
     */
    public void flipCard() {
        if (isBackOfCardShowing && card.isMatched()) {
            animateCard(flipBackAnimation);
        }
        if (!isBackOfCardShowing && !card.isMatched()) {
            animateCard(flipBackAnimation);
        }
    }
}
