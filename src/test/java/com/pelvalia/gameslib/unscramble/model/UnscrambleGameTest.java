/*
 * Tests the sliding-tile model UnscrambleGame. A new beginner board is a solved 3 by 3 grid with
 * the gap, tile 8, in the last cell; the tests check which way a tile may move, that a move swaps
 * it with the gap, and that a shuffle leaves an unsolved permutation of every tile.
 */
package com.pelvalia.gameslib.unscramble.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelvalia.gameslib.unscramble.model.UnscrambleGame.Direction;
import com.pelvalia.gameslib.unscramble.model.UnscrambleGame.UnscrambleDifficulty;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnscrambleGameTest {

    @Test
    public void tileBesideTheGapSlidesIntoItAndOthersDoNot() {
        UnscrambleGame game = new UnscrambleGame(UnscrambleDifficulty.BEGINNER);
        assertTrue(game.isSolved());

        // The gap is the last cell (8); tile 7 is left of it, tile 0 neither in its row nor column.
        assertEquals(Direction.UNKNOWN, game.getDirection(0));
        // Directions name where the gap goes: tile 7 sits left of the gap, so the gap moves LEFT.
        assertEquals(Direction.LEFT, game.getDirection(7));
        // The direction from getDirection is passed back with a count of one step.
        game.moveTile(game.getDirection(7), 1);

        // getTiles lists the tile in each cell, so tile 8 (the gap) is now in cell 7 and tile 7 in
        // cell 8.
        assertArrayEquals(new int[]{0, 1, 2, 3, 4, 5, 6, 8, 7}, game.getTiles());
        assertEquals(7, game.getCurrentlyEmptyTilePosition());
        assertFalse(game.isSolved());

        // Moving the gap RIGHT swaps it back into cell 8 and restores the order.
        game.moveTile(Direction.RIGHT, 1);
        assertTrue(game.isSolved());
    }

    @Test
    public void shuffledBoardIsNotSolvedButKeepsEveryTile() {
        UnscrambleGame game = new UnscrambleGame(UnscrambleDifficulty.INTERMEDIATE);
        game.shuffle();

        assertFalse(game.isSolved());
        // Cloned so sorting cannot reorder the game's own array if getTiles hands it out directly.
        int[] sorted = game.getTiles().clone();
        java.util.Arrays.sort(sorted);
        // The sorted tiles must be exactly 0..n-1, so none was lost or duplicated by shuffling.
        for (int i = 0; i < sorted.length; i++) {
            assertEquals(i, sorted[i]);
        }
    }
}
