/*
 * Supplies the tests' input pictures by drawing a bitmap in memory and encoding it as JPEG at
 * quality 100 into the given file, which is returned so that callers can use it inline.
 */
package com.dorvivia.developer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the pictures that the tests start from: a JPEG whose left half is red and right half blue.
 * Needs @GraphicsMode(NATIVE).
 */
final class TestPictures {

    static File jpeg(File file, int width, int height) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.RED);
        Paint paint = new Paint();
        paint.setColor(Color.BLUE);
        // Covers x from width / 2 to the right edge, so samples at a quarter and at three quarters
        // of the width each land well inside one colour.
        canvas.drawRect(width / 2f, 0, width, height, paint);
        // The stream is closed, flushing the file, before the file is handed back to a test that
        // reads it.
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        return file;
    }
}
