package com.pelvalia.gameslib.unscramble.ui;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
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
        for (int i = 0; i < 9; i++) {
            Drawable image = i == 4 ? new ColorDrawable(0xFFE53935)
                    : new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
            tiles.add(new UnscrambleTile(image, i));
        }
        view.setGameTiles(tiles);
        int size = View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY);
        view.measure(size, size);
        view.layout(0, 0, 300, 300);

        final int[] drawn = {0};
        view.draw(new Canvas(Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawBitmap(Bitmap bitmap, Rect src, RectF dst, Paint paint) {
                super.drawBitmap(bitmap, src, dst, paint);
                drawn[0]++;
            }
        });
        assertEquals(8, drawn[0]);
    }
}
