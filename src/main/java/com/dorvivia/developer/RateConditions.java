/*
 * Offers the rate prompt only when the store intent resolves, because starting an intent that no
 * app handles throws.
 */
package com.dorvivia.developer;

import android.content.Context;

public class RateConditions {

    /**
     * True when an app on the device can open the store page, so that Rate leads somewhere.
     */
    public static boolean shouldShow(Context context) {
        return RateDialogHelper.storeIntent(context).resolveActivity(context.getPackageManager()) != null;
    }
}
