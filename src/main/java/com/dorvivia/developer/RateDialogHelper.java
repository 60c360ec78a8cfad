/*
 * Reads the preference flag that stops the rate prompt and builds the store intent.
 * RateYesListener opens the store page, and RateLaterListener only closes the dialog.
 */
package com.dorvivia.developer;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

public class RateDialogHelper {

    /**
     * Whether the prompt was shown: ShareActivity sets this flag right after showing it.
     */
    public static boolean hasRated(Context context) {
        // Defaults to false, so the prompt is allowed until something writes true under this exact
        // key, for example through PrefsHelper.setFlag.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("donotshowrate", false);
    }

    /**
     * Opens this app's page in the store.
     */
    static Intent storeIntent(Context context) {
        // The market scheme is answered by a store app on the device; RateConditions checks that
        // such an app exists.
        return new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
    }

    public static class RateYesListener implements DialogInterface.OnClickListener {
        private final Activity activity;

        public RateYesListener(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // With no app for this intent, startActivity throws, which is why RateConditions
            // checks it beforehand.
            activity.startActivity(storeIntent(activity));
        }
    }

    public static class RateLaterListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    }
}
