/*
 * Models a sliding-tile puzzle on a square grid whose side is the difficulty's value (3, 4 or 5).
 * The tiles array maps each grid position to the id of the tile on it, and id tiles.length - 1
 * stands for the empty slot; a new game starts solved, with the empty slot last. Moves are the
 * direction the empty slot travels: getPossibleMoves lists the legal ones, moveTile applies them
 * and getDirection turns a touched position into one. shuffle makes random legal moves until
 * distance(), the summed displacement of ids from their positions, reaches side cubed, and
 * isSolved checks for the identity layout.
 */
package com.pelvalia.gameslib.unscramble.model;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A Unscramble Game
 */

public class UnscrambleGame {

    /**
     * Direction the empty slot travels; moveTile leaves the tiles unchanged for UNKNOWN.
     */
    public enum Direction {
        LEFT, UP, RIGHT, DOWN, UNKNOWN
    }

    private static final boolean CHEAT_MODE = false;

    private static final String TAG = "UnscrambleGame";
    private Random random = new Random();

    /**
     * Indexed by grid position and holding tile ids 0..length-1; position p is solved when
     * tiles[p] == p.
     */
    protected int[] tiles;

    private UnscrambleDifficulty difficulty;

    public enum UnscrambleDifficulty {
        /**
         * value is the side length, so BEGINNER gives 3x3 = 9 positions, INTERMEDIATE 16 and
         * ADVANCED 25.
         */
        BEGINNER(3), INTERMEDIATE(4), ADVANCED(5);

        protected final int value;

        UnscrambleDifficulty(int value) {
            this.value = value;
        }
    }

    private int currentlyEmptyTilePosition; // The tile that has nothing on it ;-)
    private int tilesAcross;
    private int tilesDown;

    public UnscrambleGame(UnscrambleDifficulty difficulty) {
        this.difficulty = difficulty;
        tiles = new int[difficulty.value * difficulty.value];
        tilesAcross = difficulty.value;
        tilesDown = difficulty.value;
        for (int tileIdx = 0; tileIdx < tiles.length; tileIdx++) {
            tiles[tileIdx] = tileIdx;
        }

        currentlyEmptyTilePosition = tiles.length - 1;
    }

    public boolean isSolved() {
        //checking if array is sorted
        for (int tileIdx = 0; tileIdx < tiles.length; tileIdx++) {
            if (tiles[tileIdx] != tileIdx) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the live array, so a caller's changes change the game.
     */
    public int[] getTiles() {
        return tiles;
    }

    /**
     * Keeps the given array and finds the empty id (length - 1) to keep currentlyEmptyTilePosition
     * in step; if that id is absent, the previous position stays.
     */
    public void setTiles(int[] tiles) {
        this.tiles = tiles;
        for (int tileIdx = 0; tileIdx < tiles.length; tileIdx++) {
            if (tiles[tileIdx] == tiles.length - 1) {
                currentlyEmptyTilePosition = tileIdx;
                break;
            }
        }
    }

    /**
     * Example on a 4-wide grid: position 6 is column 2 and, via getRowAt, row 1.
     */
    public int getColumnAt(int tileId) {
        return tileId % difficulty.value;
    }

    public int getRowAt(int tileId) {
        return tileId / difficulty.value;
    }

    public int getWidth() {
        return difficulty.value;
    }

    public int getHeight() {
        return difficulty.value;
    }

    /**
     * Zero only when solved; swapping the ids at positions 7 and 8 gives |7-8| + |8-7| = 2.
     */
    public int distance() {
        //computing position distance (absolute value of difference between two ints)
        int dist = 0;
        for (int tileIdx = 0; tileIdx < tiles.length; tileIdx++) {
            dist += Math.abs(tileIdx - tiles[tileIdx]);
        }
        return dist;
    }

    public void shuffle() {
        int tilesPerSide = difficulty.value;

        if (tilesAcross >= tilesPerSide && tilesDown >= tilesPerSide) {
            // Target displacement is side cubed: 27 for 3x3, 64 for 4x4, 125 for 5x5.
            int limit = tilesPerSide * tilesPerSide * tilesPerSide;
            Direction move = Direction.LEFT;
            // random moves that never undo the previous one, until the tiles are scrambled enough
            while (distance() < limit) {
                // The starting LEFT makes RIGHT the first excluded move; after that, the opposite
                // of each move is excluded from the next pick.
                move = invertMove(move);
                move = pickRandomMove(move);
                Log.d(TAG, "move = " + move + " distance() = " + distance());
                moveTile(move, 1);
            }
        }
    }

    /**
     * Returns the opposite direction for pickRandomMove to exclude; UNKNOWN maps to UNKNOWN, which
     * getPossibleMoves never lists, so nothing is excluded.
     */
    private Direction invertMove(Direction move) {
        Direction unAvailableMoves = Direction.UNKNOWN;

        if (move != Direction.UNKNOWN)
            if (move == Direction.LEFT) {
                Log.i(TAG, "Unable to move RIGHT");
                unAvailableMoves = Direction.RIGHT;
            } else if (move == Direction.UP) {
                Log.i(TAG, "Unable to move DOWN");
                unAvailableMoves = Direction.DOWN;
            } else if (move == Direction.RIGHT) {
                Log.i(TAG, "Unable to move LEFT");
                unAvailableMoves = Direction.LEFT;
            } else if (move == Direction.DOWN) {
                Log.i(TAG, "Unable to move UP");
                unAvailableMoves = Direction.UP;
            }

        return unAvailableMoves;
    }

    /**
     * getPossibleMoves builds a fresh list, so removing from it touches no state; on a grid of
     * side 2 or more every position has at least two legal moves, so one is left after the
     * exclusion.
     */
    private Direction pickRandomMove(Direction excludeDirection) {
        List<Direction> possibleMoves = getPossibleMoves();
        if (possibleMoves.contains(excludeDirection))
            possibleMoves.remove(excludeDirection);
        return possibleMoves.get(random.nextInt(possibleMoves.size()));
    }

    /**
     * Moves the empty slot count steps in direction, sliding each passed tile into the slot's old
     * position. Steps are not checked against the grid, so each must stay inside it and, for LEFT
     * and RIGHT, on the same row, as moves from getPossibleMoves do. Returns true if any step put
     * a tile on its own position.
     */
    public boolean moveTile(Direction direction, int count) {
        int newEmptyTilePosition;
        boolean match = false;
        // Example on 3x3 with the slot at 8: UP gives 8 - 3 = 5, so the tile at 5 moves to 8 and
        // the slot to 5.
        for (int step = 0; step < count; step++) {
            //if moving left, the empty tile, moves one column to the left
            newEmptyTilePosition = currentlyEmptyTilePosition +
                    (direction == Direction.LEFT ? -1 : direction == Direction.RIGHT ? 1 : 0) +
                    (direction == Direction.UP ? -1 : direction == Direction.DOWN ? 1 : 0) * tilesAcross;

            //moving tile to next available position
            tiles[currentlyEmptyTilePosition] = tiles[newEmptyTilePosition];
            match |= tiles[currentlyEmptyTilePosition] == currentlyEmptyTilePosition;

            //empty tile to where the tile was previously
            tiles[newEmptyTilePosition] = tiles.length - 1;
            currentlyEmptyTilePosition = newEmptyTilePosition;
        }
        return match;
    }

    /**
     * Built from the empty slot's column and row: a corner yields two moves, an edge three, an
     * inner position four.
     */
    public List<Direction> getPossibleMoves() {
        //getting the column the position is in
        int xPos = getColumnAt(currentlyEmptyTilePosition),
                yPos = getRowAt(currentlyEmptyTilePosition);
        List<Direction> moves = new ArrayList<>();

        //adding moves based on the empty spot
        if (xPos > 0) {
            moves.add(Direction.LEFT);
        }
        if (xPos < tilesAcross - 1) {
            moves.add(Direction.RIGHT);
        }
        if (yPos > 0) {
            moves.add(Direction.UP);
        }
        if (yPos < tilesDown - 1) {
            moves.add(Direction.DOWN);
        }

        return moves;
    }

    /**
     * Maps a grid position to the direction the empty slot would travel to reach it. Example on
     * 4x4 with the slot at 5: 13 (delta 8) gives DOWN, 7 (same row) RIGHT, 8 (delta 3, next row)
     * UNKNOWN; delta 0 gives DOWN.
     */
    public Direction getDirection(int location) {
        int delta = location - currentlyEmptyTilePosition;

        // up or down
        if (delta % tilesAcross == 0) {
            return delta < 0 ? Direction.UP : Direction.DOWN;
        }

        // left or right
        int currentRow = currentlyEmptyTilePosition / tilesAcross;
        int destinationRow = (currentlyEmptyTilePosition + delta) / tilesAcross;
        if (currentRow == destinationRow) {
            return delta < 0 ? Direction.LEFT : Direction.RIGHT;
        }

        // neither in the same column nor in the same row
        return Direction.UNKNOWN;
    }

    public int getCurrentlyEmptyTilePosition() {
        return currentlyEmptyTilePosition;
    }
}
