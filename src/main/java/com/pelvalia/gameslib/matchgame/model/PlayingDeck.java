/*
 * Builds a deck with numberOfSuits different suits and one card per rank from 1 to getMaxRank, so
 * 6 suits give 12 cards. Each draw deals out the deck by removing one random card.
 */
package com.pelvalia.gameslib.matchgame.model;

import java.util.ArrayList;
import java.util.Random;

public class PlayingDeck {

    private ArrayList<Card> cards;
    public PlayingDeck(int numberOfSuits) {
        cards = new ArrayList<Card>();
        for (int i=0; i<numberOfSuits; i++) {
            PlayingCard.ValidSuit suit = PlayingCard.randomSuit(numberOfSuits - i);
            for (int rank=1; rank<=PlayingCard.getMaxRank(); rank++) {
                PlayingCard card = new PlayingCard(rank, suit);
                addCard(card);
            }
        }
    }

    public ArrayList<Card> getCards() {
        return cards;
    }

    public void addCard(Card card) {
        getCards().add(card);
    }

    /**
     * Returns null once the deck is empty.
     */
    public Card drawRandomCard() {
        Card randomCard = null;
        if (getCards().size() > 0) {
            Random random = new Random();
            int index = random.nextInt(getCards().size());
            randomCard = getCards().get(index);
            getCards().remove(index);
        }
        return randomCard;
    }
}
