package com.pelvalia.gameslib.coloring;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayDeque;

/**
 * The coloring workspace's picture: a white paint layer under the overlay's line art, both fitted
 * into the view at the overlay's aspect ratio. A touch fills the area around it, up to the lines,
 * with the chosen colour.
 */
public class ColoringView extends View {

    private Bitmap _overlay;
    private Bitmap _paintLayer;
    private int _color;
    private float _scale;
    private float _left;
    private float _top;

    public ColoringView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    void setOverlay(Bitmap overlay) {
        _overlay = overlay;
        _paintLayer = Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888);
        _paintLayer.eraseColor(Color.WHITE);
    }

    void setColor(int color) {
        _color = color;
    }

    /**
     * The overlay with the paint layer drawn in behind it, at the overlay's resolution.
     */
    Bitmap getPicture() {
        Bitmap picture = _overlay.copy(Bitmap.Config.ARGB_8888, true);
        Paint behind = new Paint();
        behind.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
        new Canvas(picture).drawBitmap(_paintLayer, 0, 0, behind);
        return picture;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        _scale = Math.min(w / (float) _overlay.getWidth(), h / (float) _overlay.getHeight());
        _left = (w - _overlay.getWidth() * _scale) / 2;
        _top = (h - _overlay.getHeight() * _scale) / 2;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.translate(_left, _top);
        canvas.scale(_scale, _scale);
        canvas.drawBitmap(_paintLayer, 0, 0, null);
        canvas.drawBitmap(_overlay, 0, 0, null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            fill((int) ((event.getX() - _left) / _scale), (int) ((event.getY() - _top) / _scale));
        }
        return true;
    }

    /**
     * Colours the touched pixel and every pixel of the same colour joined to it, stopping at the
     * overlay's lines (its opaque pixels).
     */
    private void fill(int x, int y) {
        int width = _paintLayer.getWidth();
        int height = _paintLayer.getHeight();
        if (x < 0 || y < 0 || x >= width || y >= height) {
            return;
        }
        int[] lines = new int[width * height];
        int[] colors = new int[width * height];
        _overlay.getPixels(lines, 0, width, 0, 0, width, height);
        _paintLayer.getPixels(colors, 0, width, 0, 0, width, height);
        int old = colors[y * width + x];
        if (old == _color) {
            return;
        }
        ArrayDeque<Integer> todo = new ArrayDeque<>();
        todo.push(y * width + x);
        while (!todo.isEmpty()) {
            int i = todo.pop();
            if (colors[i] != old || Color.alpha(lines[i]) > 127) {
                continue;
            }
            colors[i] = _color;
            if (i % width > 0) todo.push(i - 1);
            if (i % width < width - 1) todo.push(i + 1);
            if (i >= width) todo.push(i - width);
            if (i < colors.length - width) todo.push(i + width);
        }
        _paintLayer.setPixels(colors, 0, width, 0, 0, width, height);
        invalidate();
    }
}
