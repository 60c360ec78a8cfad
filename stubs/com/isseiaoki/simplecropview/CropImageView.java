/*
 * Stand-in for com.isseiaoki:simplecropview, which no registry here serves; written from
 * PreTreatActivity's calls alone. It shows a bitmap, draws the crop frame of the current mode over
 * it (the largest centred rectangle of the mode's ratio) and crops the bitmap to that frame.
 */
package com.isseiaoki.simplecropview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.isseiaoki.simplecropview.callback.CropCallback;
import com.isseiaoki.simplecropview.callback.SaveCallback;

public class CropImageView extends ImageView {

    public enum CropMode {FREE, SQUARE, CUSTOM, RATIO_3_4, RATIO_4_3, RATIO_9_16, RATIO_16_9, FIT_IMAGE}

    public enum RotateAngle {ROTATE_90D}

    private CropMode cropMode = CropMode.FREE;
    private int customRatioX = 1;
    private int customRatioY = 1;
    private final Paint framePaint = new Paint();

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(4);
        framePaint.setColor(Color.WHITE);
    }

    public void setCropMode(CropMode mode) {
        cropMode = mode;
        invalidate();
    }

    public void setCustomRatio(int ratioX, int ratioY) {
        customRatioX = ratioX;
        customRatioY = ratioY;
        invalidate();
    }

    /** Turns the shown bitmap by 90 degrees clockwise. */
    public void rotateImage(RotateAngle angle) {
        Bitmap bitmap = getBitmap();
        if (bitmap != null) {
            Matrix matrix = new Matrix();
            // Ignores the angle argument and always turns 90 degrees clockwise, while the library
            // turns by the given angle.
            matrix.postRotate(90);
            setImageBitmap(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true));
        }
    }

    /** Crops the shown bitmap to the frame and hands the crop to the callback. */
    public void startCrop(Uri saveUri, CropCallback cropCallback, SaveCallback saveCallback) {
        Bitmap bitmap = getBitmap();
        if (bitmap == null) {
            cropCallback.onError();
            return;
        }
        Rect frame = getFrame(bitmap.getWidth(), bitmap.getHeight());
        // Crops at once on the caller's thread and ignores saveUri and saveCallback, while the
        // library crops in the background and saves to the Uri.
        cropCallback.onSuccess(Bitmap.createBitmap(bitmap, frame.left, frame.top, frame.width(), frame.height()));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Bitmap bitmap = getBitmap();
        if (bitmap != null) {
            // The app shows the bitmap with FIT_XY, so bitmap and view share their proportions.
            Rect frame = getFrame(getWidth(), getHeight());
            canvas.drawRect(frame, framePaint);
        }
    }

    /** The largest centred rectangle of the mode's ratio; the whole area without a ratio. */
    private Rect getFrame(int width, int height) {
        int ratioX, ratioY;
        switch (cropMode) {
            case SQUARE: ratioX = 1; ratioY = 1; break;
            case CUSTOM: ratioX = customRatioX; ratioY = customRatioY; break;
            case RATIO_3_4: ratioX = 3; ratioY = 4; break;
            case RATIO_4_3: ratioX = 4; ratioY = 3; break;
            case RATIO_9_16: ratioX = 9; ratioY = 16; break;
            case RATIO_16_9: ratioX = 16; ratioY = 9; break;
            default: return new Rect(0, 0, width, height);
        }
        int w = width;
        int h = width * ratioY / ratioX;
        if (h > height) {
            h = height;
            w = height * ratioX / ratioY;
        }
        int left = (width - w) / 2;
        int top = (height - h) / 2;
        return new Rect(left, top, left + w, top + h);
    }

    private Bitmap getBitmap() {
        Drawable drawable = getDrawable();
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
    }
}
