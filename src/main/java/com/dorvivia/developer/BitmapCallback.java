package com.dorvivia.developer;

import com.isseiaoki.simplecropview.callback.CropCallback;

/**
 * The app's crop callback: receives the cropped bitmap, or an error when there is none.
 */
public interface BitmapCallback extends CropCallback {
}
