/*
 * Stand-in for the Google Mobile Ads SDK's AdSize: an ad service is not rebuilt here. It holds
 * the banner sizes in dp that the app names.
 */
package com.google.android.gms.ads;

import android.content.Context;

public final class AdSize {

    public static final AdSize MEDIUM_RECTANGLE = new AdSize(300, 250);

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidthInPixels(Context context) {
        // Special negative sizes stay negative here, while the SDK resolves them against the
        // screen.
        return (int) (width * context.getResources().getDisplayMetrics().density);
    }

    public int getHeightInPixels(Context context) {
        return (int) (height * context.getResources().getDisplayMetrics().density);
    }
}
