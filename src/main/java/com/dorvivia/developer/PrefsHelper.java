/*
 * Writes true under the given key. apply saves in the background, but later reads from the same
 * preferences see the new value at once.
 */
package com.dorvivia.developer;

import android.content.Context;
import android.preference.PreferenceManager;

public class PrefsHelper {

    /**
     * Sets the boolean flag in the default SharedPreferences.
     */
    public static void setFlag(Context context, String key) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, true).apply();
    }
}
