/*
 * Stand-in for the Google Mobile Ads SDK's AdView: an ad service is not rebuilt here. It uses no
 * network and shows as a plain grey placeholder of its ad size once a request is loaded.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

public class AdView extends View {

    private AdSize adSize;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        // No network: the unit id names no server here.
    }

    public void loadAd(AdRequest request) {
        // Only paints the placeholder, while the SDK fetches an ad over the network.
        setBackgroundColor(Color.LTGRAY);
    }

    public void pause() {
        // Nothing runs in the background to pause.
    }

    public void resume() {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(adSize.getWidthInPixels(getContext()), adSize.getHeightInPixels(getContext()));
    }
}
