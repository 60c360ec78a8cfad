/*
 * Wraps a bitmap as a Drawable that draws it unscaled at the canvas origin through a single Paint.
 * The size read at construction is reported as the intrinsic size.
 */
package com.dorvivia.developer;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * Draws a bitmap with its own Paint, so that GridEditorImageView can set the paint's transfer
 * mode for its clip mask.
 */
public class GridDrawable extends Drawable {

    public Bitmap bitmap;
    /**
     * Read once from the bitmap; assigning a new bitmap to the public field leaves width and
     * height as they were.
     */
    public int width;
    public int height;
    /**
     * Free slot for the caller; only the second constructor copies it to a replacement drawable.
     */
    public Object tag;

    /**
     * Bitmap filtering smooths the picture when the canvas matrix scales it.
     */
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public GridDrawable(Resources res, Bitmap bitmap) {
        this.bitmap = bitmap;
        this.width = bitmap.getWidth();
        this.height = bitmap.getHeight();
    }

    /**
     * Replaces init; with takeTag it takes over init's tag.
     */
    public GridDrawable(Resources res, Bitmap bitmap, GridDrawable init, boolean takeTag) {
        this(res, bitmap);
        if (takeTag && init != null) {
            this.tag = init.tag;
        }
    }

    public Paint getPaint() {
        return paint;
    }

    @Override
    public void draw(Canvas canvas) {
        // Ignores getBounds: position and scale come only from the matrix of the canvas it is
        // drawn on.
        canvas.drawBitmap(bitmap, 0, 0, paint);
    }

    @Override
    public int getIntrinsicWidth() {
        return width;
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Always reported as translucent, since the bitmap may hold alpha and setAlpha can lower
        // it.
        return PixelFormat.TRANSLUCENT;
    }
}
