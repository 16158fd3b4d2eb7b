/*
 * A custom view that draws a sliding-tile puzzle held by an UnscrambleGame and lets the user drag
 * a line of tiles toward the empty cell. onMeasure stores the available size, and onDraw splits it
 * into equal cells. onDraw then draws each tile's bitmap and border, moving the dragged tiles by
 * the finger offset. Once the drag passes half a cell, onDraw previews the tiles in their new
 * order. Touch-down collects the tiles between the touched cell and the empty cell, each move
 * clamps the offset to one cell, and touch-up commits the move through the game and reports the
 * score when the puzzle is solved. setUnscrambleGame must be called before setGameTiles, because
 * setGameTiles reads the grid size from the game.
 */
package com.pelvalia.gameslib.unscramble.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.pelvalia.gameslib.R;
import com.pelvalia.gameslib.common.GameActivity;
import com.pelvalia.gameslib.unscramble.model.UnscrambleGame;
import com.pelvalia.gameslib.unscramble.model.UnscrambleGame.Direction;
import com.pelvalia.gameslib.unscramble.model.UnscrambleTile;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class UnscrambleView extends View {

    private int canvasWidth;
    private int canvasHeight;

    private Paint framePaint;
    private int puzzleHeight;
    private int puzzleWidth;
    private List<UnscrambleTile> gameTiles;
    private UnscrambleGame unscrambleGame;
    private Paint tilePaint;
    private RectF targetRect;
    private int targetColumnWidth;
    private int targetRowHeight;
    private int[] tiles;
    /**
     * Board positions of the tiles in the current drag, or null when no drag is in progress.
     */
    private Set<Integer> dragging = null;
    private Direction dragDirection;
    private int dragStartX;
    private int dragStartY;
    private int dragOffsetX;
    private int dragOffsetY;
    /**
     * True once the drag offset has passed half a cell; both the preview in onDraw and the commit
     * in finishDrag depend on it.
     */
    private boolean dragInTarget = false;

    public UnscrambleView(Context context) {
        super(context);
        setTilePaint();
        setFramePaint();
    }

    public UnscrambleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTilePaint();
        setFramePaint();
    }

    private void setFramePaint() {
        framePaint = new Paint();
        framePaint.setColor(ContextCompat.getColor(getContext(), R.color.unscramble_grid));
        framePaint.setStyle(Paint.Style.STROKE);
    }

    private void setTilePaint() {
        targetRect = new RectF();
        tilePaint = new Paint();
        tilePaint.setAntiAlias(true);
        tilePaint.setDither(true);
        tilePaint.setFilterBitmap(true);
    }

    void setUnscrambleGame(UnscrambleGame unscrambleGame) {
        this.unscrambleGame = unscrambleGame;
    }

    /**
     * Sorts the list in place. drawTileImage uses a tile's value as the list index, so this order
     * decides which bitmap each value shows.
     */
    public void setGameTiles(List<UnscrambleTile> gameTiles) {
        this.gameTiles = gameTiles;
        this.puzzleWidth = unscrambleGame.getWidth();
        this.puzzleHeight = unscrambleGame.getHeight();
        Collections.sort(gameTiles);
    }

    public UnscrambleGame getUnscrambleGame() {
        return unscrambleGame;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (unscrambleGame == null)
            return;

        if (!((puzzleWidth == unscrambleGame.getWidth()) && (puzzleHeight == unscrambleGame.getHeight()))) {
            puzzleWidth = unscrambleGame.getWidth();
            puzzleHeight = unscrambleGame.getHeight();
        }

        // Integer division; for example, a canvas 300 px wide with 3 columns gives 100 px cells. A
        // zero grid size would throw here.
        int w = canvasWidth / puzzleWidth;
        int h = canvasHeight / puzzleHeight;

        targetColumnWidth = canvasWidth / puzzleWidth;
        targetRowHeight = canvasHeight / puzzleHeight;

        boolean solved = unscrambleGame.isSolved();

        canvas.drawColor(Color.TRANSPARENT);

        final int[] originalTiles = unscrambleGame.getTiles();

        if (tiles == null || tiles.length != originalTiles.length) {
            tiles = new int[originalTiles.length];
        }

        // Builds a preview copy of the board. The value length-1 marks the empty tile and is
        // placed separately below.
        for (int i = 0; i < tiles.length; i++) {
            if (originalTiles[i] == (originalTiles.length - 1))
                continue;

            // Dragged tiles are written one step along the drag, at i minus (dx + dy*width). For
            // example, on a 3-wide row with the empty cell at 2 and direction LEFT, the tiles at 0
            // and 1 move to 1 and 2.
            if (dragInTarget && dragging.contains(i)) {
                tiles[i
                        - (dragDirection == Direction.LEFT ? -1 : dragDirection == Direction.RIGHT ? 1 : 0)
                        - (dragDirection == Direction.UP ? -1 : dragDirection == Direction.DOWN ? 1 : 0)
                        * puzzleWidth] = originalTiles[i];
            } else
                tiles[i] = originalTiles[i];
        }

        // The empty cell moves back by one step for each dragged tile. In the example above, the
        // offset is -1*2, so the empty cell is drawn at 0.
        int offset = !dragInTarget ? 0 : ((dragDirection == Direction.LEFT ? -1 : dragDirection == Direction.RIGHT ? 1 : 0)
                + (dragDirection == Direction.UP ? -1 : dragDirection == Direction.DOWN ? 1 : 0) * puzzleWidth)
                * dragging.size();

        // A position past the end is clamped to the last index.
        tiles[unscrambleGame.getCurrentlyEmptyTilePosition() + offset >= tiles.length ? tiles.length - 1
                : unscrambleGame.getCurrentlyEmptyTilePosition() + offset] = tiles.length - 1;

        // Finds the last index that holds tile 0, defaulting to the last index.
        int tileZeroPosition = tiles.length - 1;
        for (int i = 0; i < tiles.length; i++) {
            if (tiles[i] == 0) {
                tileZeroPosition = i;
            }
        }

        for (int i = 0; i < tiles.length; i++) {
            // When the game is solved and the value in the last slot equals the index of tile 0,
            // the loop stops before drawing anything.
            if (solved && tiles[tiles.length - 1] == tileZeroPosition)
                break;

            int x1 = unscrambleGame.getColumnAt(i);
            int y1 = unscrambleGame.getRowAt(i);

            targetRect.left = targetColumnWidth * x1;
            targetRect.top = targetRowHeight * y1;
            // Columns from getColumnAt are normally below puzzleWidth, so the right edge is one
            // cell past the left edge.
            targetRect.right = (x1 < puzzleWidth ? targetRect.left + targetColumnWidth : w);
            targetRect.bottom = (y1 < puzzleHeight ? targetRect.top + targetRowHeight : h);

            Log.e("onDraw", "targetRect idx (" + targetRect.left + "," + targetRect.top + "," + targetRect.right + "," + targetRect.bottom + ")");

            // Dragged tiles follow the finger by the clamped offset from updateDrag.
            if (dragging != null && dragging.contains(i)) {
                targetRect.left += dragOffsetX;
                targetRect.right += dragOffsetX;
                targetRect.top += dragOffsetY;
                targetRect.bottom += dragOffsetY;
            }

            drawTileImage(canvas, tiles[i]);
            drawBorder(canvas);
        }
    }

    private void drawTileImage(Canvas canvas, int i) {
        // Draws nothing when the value has no matching list entry or the entry has no bitmap. With
        // a null source rect, the whole bitmap is stretched into the cell.
        if (gameTiles == null || gameTiles.size() <= i)
            return;

        UnscrambleTile tile = gameTiles.get(i);
        if (tile.getTileBitmap() == null)
            return;

        canvas.drawBitmap(tile.getTileBitmap(), null, targetRect, tilePaint);
    }

    private void drawBorder(Canvas canvas) {
        // Left
        canvas.drawLine(targetRect.left, targetRect.top, targetRect.left, targetRect.bottom, framePaint);

        // Right
        canvas.drawLine(targetRect.right - 1, targetRect.top, targetRect.right - 1, targetRect.bottom, framePaint);

        // Top
        canvas.drawLine(targetRect.left, targetRect.top, targetRect.right, targetRect.top, framePaint);

        // Bottom
        canvas.drawLine(targetRect.left, targetRect.bottom - 1, targetRect.right, targetRect.bottom - 1, framePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = false;

        // After the puzzle is solved, all touches are ignored and reported as unhandled.
        if (unscrambleGame != null && !unscrambleGame.isSolved()) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                handled = startDrag(event);
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                handled = updateDrag(event);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                handled = finishDrag(event);
            } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                // A cancelled gesture, e.g. one a parent takes over, ends the drag without a move.
                dragInTarget = false;
                dragging = null;
                invalidate();
            }
        }

        return handled;
    }

    private boolean finishDrag(MotionEvent event) {
        boolean handled = false;

        if (dragging != null) {
            // Applies the release position first, so a fast release still updates dragInTarget
            // before the commit decision.
            updateDrag(event);

            if (dragInTarget)
                doMove(dragDirection, dragging.size());

            dragInTarget = false;
            dragging = null;
            invalidate();
            handled = true;
        }

        return handled;
    }

    private void doMove(Direction dragDirection, int moveCount) {
        unscrambleGame.moveTile(dragDirection, moveCount);
        evaluateMove();
    }

    private void evaluateMove() {
        // Redraws in all cases; the score is shown only when the move solved the puzzle.
        invalidate();
        if (unscrambleGame.isSolved()) {
            sendScoreToFragment();
        }
    }

    private void sendScoreToFragment() {
        // The score is shown only when the view sits in a GameActivity whose fragment with this
        // tag is an UnscrambleFragment; otherwise nothing happens.
        if(getContext() instanceof GameActivity){
            Fragment f = ((GameActivity) getContext()).getSupportFragmentManager().findFragmentByTag("UnscrambleFragment");
            if(f instanceof UnscrambleFragment) {
                ((UnscrambleFragment) f).showScore();
            }
        }
    }

    private boolean startDrag(MotionEvent event) {
        boolean handled = false;

        if (dragging == null) {
            // Turns the touch point into a cell using the sizes from the last onDraw.
            int x = (int) event.getX() / targetColumnWidth;
            int y = (int) event.getY() / targetRowHeight;

            if (x >= 0 && x < puzzleWidth && y >= 0 && y < puzzleHeight) {

                Direction direction = unscrambleGame.getDirection(x + puzzleWidth * y);

                // UNKNOWN means the touched cell cannot move, so no drag starts, but a touch
                // inside the grid is still reported as handled.
                if (direction != Direction.UNKNOWN) {
                    dragging = new HashSet<Integer>();
                    // Walks from the touched cell toward the empty cell, one step against the
                    // direction, and collects every position it passes. The empty cell itself is
                    // not included.
                    while (x + puzzleWidth * y != unscrambleGame.getCurrentlyEmptyTilePosition()) {
                        dragging.add(x + puzzleWidth * y);
                        dragStartX = (int) event.getX();
                        dragStartY = (int) event.getY();
                        dragOffsetX = 0;
                        dragOffsetY = 0;
                        dragDirection = direction;
                        x -= (direction == Direction.LEFT ? -1 : direction == Direction.RIGHT ? 1 : 0);
                        y -= (direction == Direction.UP ? -1 : direction == Direction.DOWN ? 1 : 0);
                    }
                }

                dragInTarget = false;

                handled = true;
            }
        }

        return handled;
    }

    private boolean updateDrag(MotionEvent event) {
        boolean handled = false;

        if (dragging != null) {
            // For each direction, only finger movement of one sign counts. For example, LEFT
            // accepts only a positive x offset.
            final int directionX = dragDirection == Direction.LEFT ? 1
                    : dragDirection == Direction.RIGHT ? -1 : 0;

            final int directionY = dragDirection == Direction.UP ? 1
                    : dragDirection == Direction.DOWN ? -1 : 0;

            if (directionX != 0) {
                dragOffsetX = (int) event.getX() - dragStartX;
                // With 100 px cells and direction LEFT, a move of +130 is clamped to 100, and a
                // move of -20 resets to 0.
                if (Math.signum(dragOffsetX) != directionX)
                    dragOffsetX = 0;
                else if (Math.abs(dragOffsetX) > targetColumnWidth)
                    dragOffsetX = directionX * targetColumnWidth;
            }

            if (directionY != 0) {
                dragOffsetY = (int) event.getY() - dragStartY;
                if (Math.signum(dragOffsetY) != directionY)
                    dragOffsetY = 0;
                else if (Math.abs(dragOffsetY) > targetRowHeight)
                    dragOffsetY = directionY * targetRowHeight;
            }

            // Past half a cell (50 px in the example above), the release commits the move and
            // onDraw shows the rearranged order.
            dragInTarget = Math.abs(dragOffsetX) > targetColumnWidth / 2
                    || Math.abs(dragOffsetY) > targetRowHeight / 2;

            invalidate();
            handled = true;
        }

        return handled;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The spec sizes are used whatever the measure mode. onDraw reads canvasWidth and
        // canvasHeight to size the cells.
        int TARGET_WIDTH = MeasureSpec.getSize(widthMeasureSpec);
        int TARGET_HEIGHT = MeasureSpec.getSize(heightMeasureSpec);

        if (!((canvasWidth == TARGET_WIDTH) && (canvasHeight == TARGET_HEIGHT))) {
            canvasWidth = TARGET_WIDTH;
            canvasHeight = TARGET_HEIGHT;
        }
    }
}
