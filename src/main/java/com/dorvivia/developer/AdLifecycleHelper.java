/*
 * Passes resume and pause on to the banner that sits first in the layoutAd frame. When the frame
 * is missing, is empty or holds another view first, both calls do nothing.
 */
package com.dorvivia.developer;

import android.app.Activity;
import android.view.ViewGroup;

import com.dorvivia.beard.man.R;
import com.google.android.gms.ads.AdView;

public class AdLifecycleHelper {

    public static void resumeAds(Activity activity) {
        AdView adView = findAdView(activity);
        if (adView != null) {
            adView.resume();
        }
    }

    public static void pauseAds(Activity activity) {
        AdView adView = findAdView(activity);
        if (adView != null) {
            adView.pause();
        }
    }

    /**
     * The AdView that AdBannerLoader put into the ad frame, or null.
     */
    private static AdView findAdView(Activity activity) {
        ViewGroup layoutAd = (ViewGroup) activity.findViewById(R.id.layoutAd);
        // The checks run in this order so that a missing frame or an empty one returns null before
        // getChildAt is reached.
        if (layoutAd != null && layoutAd.getChildCount() > 0 && layoutAd.getChildAt(0) instanceof AdView) {
            return (AdView) layoutAd.getChildAt(0);
        }
        return null;
    }
}
