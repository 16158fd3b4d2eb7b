/*
 * Tests how UnscrambleView draws and drags tiles under Robolectric. Each test puts a beginner game
 * in a view and lays it out at exactly 300 by 300 pixels, so the 3 by 3 cells are 100 pixels
 * square. One test counts bitmap draws through a Canvas subclass; the other dispatches
 * MotionEvents and reads the model's tile array to see what moved.
 */
package com.pelvalia.gameslib.unscramble.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import com.pelvalia.gameslib.unscramble.model.UnscrambleGame;
import com.pelvalia.gameslib.unscramble.model.UnscrambleTile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UnscrambleViewTest {

    @Test
    public void aTileWhoseImageIsNoBitmapIsLeftUndrawn() {
        UnscrambleView view = new UnscrambleView(RuntimeEnvironment.getApplication());
        view.setUnscrambleGame(new UnscrambleGame(UnscrambleGame.UnscrambleDifficulty.BEGINNER));
        List<UnscrambleTile> tiles = new ArrayList<>();
        // Nine tiles, one per cell; only the tile for cell 4 gets a ColorDrawable, which has no
        // bitmap behind it.
        for (int i = 0; i < 9; i++) {
            Drawable image = i == 4 ? new ColorDrawable(0xFFE53935)
                    : new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
            tiles.add(new UnscrambleTile(image, i));
        }
        view.setGameTiles(tiles);
        // An EXACTLY spec fixes the size at 300 pixels, so the cell geometry is the same on every
        // run.
        int size = View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY);
        view.measure(size, size);
        view.layout(0, 0, 300, 300);

        final int[] drawn = {0};
        // Only the drawBitmap overload taking a Rect source and RectF destination is counted;
        // draws through other overloads would not be counted.
        view.draw(new Canvas(Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawBitmap(Bitmap bitmap, Rect src, RectF dst, Paint paint) {
                super.drawBitmap(bitmap, src, dst, paint);
                drawn[0]++;
            }
        });
        // Eight of the nine tiles are bitmaps, and the expected count equals that number, so the
        // ColorDrawable tile adds no draw.
        assertEquals(8, drawn[0]);
    }

    @Test
    public void aCancelledDragMovesNothingAndTheNextDragMovesItsOwnTile() {
        UnscrambleView view = new UnscrambleView(RuntimeEnvironment.getApplication());
        UnscrambleGame game = new UnscrambleGame(UnscrambleGame.UnscrambleDifficulty.BEGINNER);
        // The gap moves left to cell 7: tile 6 is left of it (cell 6) and tile 7 right of it (cell 8).
        game.moveTile(UnscrambleGame.Direction.LEFT, 1);
        view.setUnscrambleGame(game);
        int size = View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY);
        view.measure(size, size);
        view.layout(0, 0, 300, 300);
        // One full draw before any touch, so the view has rendered its tiles before the drags
        // begin.
        view.draw(new Canvas(Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)));

        // Tile 6 is dragged most of the way to the gap, then a parent takes the gesture over.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 250, 0));
        // Moving from x 50 to 125 drags tile 6 by 75 of the cell's 100 pixels toward the gap in
        // cell 7.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 125, 250, 0));
        // Cancelling at that point must leave the model unchanged; the board below is the same as
        // before the drag.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_CANCEL, 125, 250, 0));
        assertArrayEquals(new int[]{0, 1, 2, 3, 4, 5, 6, 8, 7}, game.getTiles());

        // Tile 7 is then dragged left into the gap, which solves the board.
        view.dispatchTouchEvent(MotionEvent.obtain(30, 30, MotionEvent.ACTION_DOWN, 250, 250, 0));
        // The second gesture starts on tile 7 in cell 8 and moves it 50 pixels left toward the
        // gap.
        view.dispatchTouchEvent(MotionEvent.obtain(30, 40, MotionEvent.ACTION_MOVE, 200, 250, 0));
        // Released at x 175, 75 pixels left of where it started, which completes the move into
        // cell 7.
        view.dispatchTouchEvent(MotionEvent.obtain(30, 50, MotionEvent.ACTION_UP, 175, 250, 0));
        assertTrue(game.isSolved());
    }
}
