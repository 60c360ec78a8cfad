/*
 * Stand-in for com.isseiaoki:simplecropview, which no registry here serves; written from
 * PreTreatActivity's calls alone.
 */
package com.isseiaoki.simplecropview.callback;

import android.graphics.Bitmap;

public interface CropCallback {
    void onSuccess(Bitmap cropped);

    void onError();
}
