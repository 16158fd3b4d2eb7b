/*
 * Pairs a tile's image with its index. It also keeps the image's Bitmap when the image is a
 * BitmapDrawable that has one; otherwise getTileBitmap returns null. Tiles compare by ascending
 * index, so a sorted list follows index order.
 */
package com.pelvalia.gameslib.unscramble.model;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;

/**
 * Unscramble Tile FO
 */

public class UnscrambleTile implements Comparable<UnscrambleTile> {

    private int tileIndex;
    private Drawable tileImage;
    private Bitmap tileBitmap;

    public UnscrambleTile(Drawable tileImage, int tileIndex) {
        this.tileImage = tileImage;
        this.tileIndex = tileIndex;

        if (tileImage instanceof BitmapDrawable) {
            Bitmap imageAsBitmap = ((BitmapDrawable) tileImage).getBitmap();
            if (imageAsBitmap != null) {
                this.tileBitmap = imageAsBitmap;
            }
        }

    }

    public Bitmap getTileBitmap() {
        return tileBitmap;
    }

    public Drawable getTileImage() {
        return tileImage;
    }

    @Override
    public int compareTo(@NonNull UnscrambleTile another) {
        return tileIndex > another.tileIndex ? 1 : tileIndex < another.tileIndex ? -1 : 0;
    }
}
