/*
 * Defines a card by a rank and by a suit taken from a fixed set of 21 suits, each mapped to a
 * drawable tile. The static randomSuit hands out suits from a shared pool so that PlayingDeck can
 * use each suit once per deck. getMaxRank sets how many cards of one suit a deck holds. match
 * counts same-suit pairs among this card and the others, and CardMatchingGame uses that count to
 * decide whether a chosen set matched.
 */
package com.pelvalia.gameslib.matchgame.model;

import com.pelvalia.gameslib.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

public class PlayingCard extends Card {
    /**
     * This pool is shared by every deck. A suit is removed when drawn, and the pool is refilled
     * with all values when it holds fewer suits than the deck being dealt still needs, so no deck
     * gets a suit twice.
     */
    private static ArrayList<ValidSuit> unusedSuits;
    public enum ValidSuit
    {
        CAMEL,
        CANNON_GIRL,
        CLOWN_CAR,
        CLOWN_SHOES,
        HORSE,
        FEMALE_CLOWN_2,
        MALE_CLOWN,
        MALE_CLOWN_2,
        MALE_CLOWN_3,
        MALE_CLOWN_4,
        MALE_CLOWN_5,
        RINGMASTER,
        SHOWGIRL,
        TIGER_STANDING,
        TIGER_STANDING_2,
        TIGER,
        TIGER_2,
        TOP_HAT,
        TRAIN,
        WHITE_TIGER,
        ZEBRA
    }
    /**
     * getMaxRank does not count the entry at index 0, so the maximum rank is 2 and each suit
     * yields two cards, ranks 1 and 2.
     */
    private static ArrayList<String> rankings = new ArrayList<String>(Arrays.asList("?", "1", "2"));
    /**
     * Each draw uses up one pool entry. The pool is reset to all 21 suits only when it is null or
     * too small, so a later deck can receive suits left over from an earlier one.
     */
    public static ValidSuit randomSuit(int suitsNeeded) {
        if (unusedSuits == null || unusedSuits.size() < suitsNeeded) {
            unusedSuits = new ArrayList<ValidSuit>(Arrays.asList(ValidSuit.values()));
        }

        Random rand = new Random();
        int random = rand.nextInt(unusedSuits.size());

        ValidSuit randomSuit = unusedSuits.get(random);
        unusedSuits.remove(random);

        return randomSuit;
    }
    /**
     * PlayingDeck uses this as the number of ranks per suit. CardMatchingGame treats getMaxRank -
     * 1 chosen cards as the rest of a full set.
     */
    public static int getMaxRank() {
        return rankings.size()-1;
    }

    private ValidSuit suit;
    private int rank;

    public PlayingCard(int rank, ValidSuit suit) {
        this.rank = rank;
        this.suit = suit;
    }

    // returns the number of card pairs that share a suit
    public int match(ArrayList<PlayingCard> otherCards) {
        // First compares this card with each other card, then counts each pair among the others
        // once. The copy drops each card, via List.remove(Object) on its first equal element,
        // before that card is compared with the ones still left. Example: this CAMEL with others
        // [CAMEL] gives 1, and with [CAMEL, CAMEL] gives 2 + 1 = 3.
        int score = 0;
        for (PlayingCard card : otherCards) {
            if (card.getSuit() == this.getSuit()) {
                score++;
            }
        }

        ArrayList<PlayingCard> otherCardsToCompare = new ArrayList<PlayingCard>();
        otherCardsToCompare.addAll(otherCards);
        for (PlayingCard otherCard : otherCards) {
            otherCardsToCompare.remove(otherCard);
            for (PlayingCard other : otherCardsToCompare) {
                if (otherCard.getSuit() == other.getSuit()) {
                    score++;
                }
            }
        }

        return score;
    }

    public int getImageResource() {
        int imageId;
        // ZEBRA has no case of its own and reaches default, which returns the zebra tile.
        switch (suit) {
            case CAMEL:
                imageId = R.drawable.tile_camel;
                break;
            case CANNON_GIRL:
                imageId = R.drawable.tile_cannon_girl;
                break;
            case CLOWN_CAR:
                imageId = R.drawable.tile_clown_car;
                break;
            case CLOWN_SHOES:
                imageId = R.drawable.tile_clown_shoes;
                break;
            case HORSE:
                imageId = R.drawable.tile_horse;
                break;
            case FEMALE_CLOWN_2:
                imageId = R.drawable.tile_female_clown_2;
                break;
            case MALE_CLOWN:
                imageId = R.drawable.tile_male_clown;
                break;
            case MALE_CLOWN_2:
                imageId = R.drawable.tile_male_clown_2;
                break;
            case MALE_CLOWN_3:
                imageId = R.drawable.tile_male_clown_3;
                break;
            case MALE_CLOWN_4:
                imageId = R.drawable.tile_male_clown_4;
                break;
            case MALE_CLOWN_5:
                imageId = R.drawable.tile_male_clown_5;
                break;
            case RINGMASTER:
                imageId = R.drawable.tile_ringmaster;
                break;
            case SHOWGIRL:
                imageId = R.drawable.tile_showgirl;
                break;
            case TIGER_STANDING:
                imageId = R.drawable.tile_tiger_standing;
                break;
            case TIGER_STANDING_2:
                imageId = R.drawable.tile_tiger_standing2;
                break;
            case TIGER:
                imageId = R.drawable.tile_tiger;
                break;
            case TIGER_2:
                imageId = R.drawable.tile_tiger2;
                break;
            case TOP_HAT:
                imageId = R.drawable.tile_top_hat;
                break;
            case TRAIN:
                imageId = R.drawable.tile_train;
                break;
            case WHITE_TIGER:
                imageId = R.drawable.tile_white_tiger;
                break;
            default:
                imageId = R.drawable.tile_zebra;
                break;

        }
        return imageId;
    }

    public ValidSuit getSuit() {
        return suit;
    }
}
