/*
 * Creates a banner AdView in code, gives it the size and unit id, appends it to the layoutAd frame
 * and starts an ad request. AdLifecycleHelper later finds the banner as that frame's first child,
 * which holds only if the frame started empty.
 */
package com.dorvivia.developer;

import android.app.Activity;
import android.view.ViewGroup;

import com.dorvivia.beard.man.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class AdBannerLoader {

    /**
     * Puts a banner of that size and unit into the layout's ad frame and loads it.
     */
    public static void load(Activity activity, String unitId, AdSize adSize) {
        AdView adView = new AdView(activity);
        adView.setAdSize(adSize);
        adView.setAdUnitId(unitId);
        ((ViewGroup) activity.findViewById(R.id.layoutAd)).addView(adView);
        adView.loadAd(new AdRequest.Builder().build());
    }
}
