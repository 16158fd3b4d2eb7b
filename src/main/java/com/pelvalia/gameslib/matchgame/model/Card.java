package com.pelvalia.gameslib.matchgame.model;

/**
 * A card of a deck: whether it is face up (chosen) and whether it is already part of a match.
 */
public class Card {
    private boolean chosen;
    private boolean matched;

    public boolean isChosen() {
        return chosen;
    }

    public void setChosen(boolean chosen) {
        this.chosen = chosen;
    }

    public boolean isMatched() {
        return matched;
    }

    public void setMatched(boolean matched) {
        this.matched = matched;
    }
}
