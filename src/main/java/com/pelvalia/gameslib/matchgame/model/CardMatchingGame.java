/*
 * Holds the state of one memory-match round. The constructor draws every deck card at random into
 * a fixed list, and the indices of that list are the grid positions the UI passes to
 * chooseCardAtIndex. Each choice marks cards chosen or matched and scores a completed set. It then
 * reports to the owning MatchGameFragment, which shows the score once all cards are matched and
 * otherwise flips unmatched cards face down.
 */
package com.pelvalia.gameslib.matchgame.model;

import com.pelvalia.gameslib.matchgame.ui.MatchGameFragment;

import java.util.ArrayList;
import java.util.List;

public class CardMatchingGame {
    private static final int MATCH_BONUS = 4;
    private static final int MISMATCH_PENALTY = 0;
    private static final int COST_TO_CHOOSE = 0;
    private MatchGameFragment parentFragment;
    private List<PlayingCard> randomizedCards;
    private int numCards;
    private int score;

    public CardMatchingGame(MatchGameFragment fragment, PlayingDeck deck) {
        if (fragment == null) {
            throw new AssertionError("fragment must not be null");
        }
        if (deck == null || deck.getCards().size() == 0) {
            throw new AssertionError("deck must not be null or empty");
        }

        parentFragment = fragment;
        // Taken before the loop, because each drawRandomCard call removes a card and the deck is
        // empty when the loop ends.
        numCards = deck.getCards().size();

        randomizedCards = new ArrayList<PlayingCard>();
        for (int cardIdx = 0; cardIdx < numCards; cardIdx++) {
            PlayingCard card = (PlayingCard)deck.drawRandomCard();
            randomizedCards.add(card);
        }
    }

    /**
     * An index at or past the end selects nothing but still runs the end-of-game check. Picking an
     * unmatched card that is already chosen unchooses it.
     */
    public void chooseCardAtIndex(int index) {
        PlayingCard card;

        if (index < randomizedCards.size()) {
            card = randomizedCards.get(index);
        } else {
            card = null;
        }

        if (card != null && !card.isMatched()) {
            if (card.isChosen()) {
                card.setChosen(false);
            } else {
                ArrayList<PlayingCard> currentChosenCards = new ArrayList<PlayingCard>();
                for (PlayingCard otherCard : randomizedCards) {
                    if (otherCard.isChosen() && !otherCard.isMatched()) {
                        currentChosenCards.add(otherCard);
                    }
                }

                if (currentChosenCards.size() == (PlayingCard.getMaxRank() - 1)) { // the other cards of a full set are already chosen
                    // getMaxRank is 2, so a set is a pair. A same-suit pair makes match return 1
                    // and adds 4 to the score. On a mismatch the other card is unchosen, while the
                    // new card stays chosen and is compared with the next pick.
                    int matchScore = card.match(currentChosenCards);

                    if (matchScore > 0) {
                        score += (matchScore * MATCH_BONUS);

                        for (Card otherCard : currentChosenCards) {
                            otherCard.setMatched(true);
                        }

                        card.setMatched(true);
                    } else {
                        score += MISMATCH_PENALTY;
                        for (PlayingCard otherCard : currentChosenCards) {
                            otherCard.setChosen(false);
                        }
                    }
                }

                score += COST_TO_CHOOSE;
                card.setChosen(true);
            }
        }

        checkForEndOfGame();
    }

    /**
     * Runs after every choice, including one that changed nothing.
     */
    private void checkForEndOfGame() {
        ArrayList<PlayingCard> cardsRemaining = new ArrayList<PlayingCard>();
        for (PlayingCard candidateCard : randomizedCards) {
            if (!candidateCard.isMatched()) {
                cardsRemaining.add(candidateCard);
            }
        }

        if (cardsRemaining.size() == 0) {
            parentFragment.showScore();
        } else {
            parentFragment.reverseUnmatchedCards();
        }
    }

    public int getNumCards() {
        return numCards;
    }

    public List<PlayingCard> getPlayingSet() {
        return randomizedCards;
    }
}
