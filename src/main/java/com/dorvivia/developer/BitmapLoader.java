/*
 * Builds a dialog whose only content is a ProgressBar, but does not show it. Since the dialog
 * ignores back and outside taps, only the caller's dismiss() closes it.
 */
package com.dorvivia.developer;

import android.app.Activity;
import android.app.Dialog;
import android.widget.ProgressBar;

public class BitmapLoader {

    /**
     * A dialog that shows a progress spinner and can't be cancelled by the user.
     */
    public static Dialog createLoadingDialog(Activity activity) {
        Dialog dialog = new Dialog(activity);
        dialog.setContentView(new ProgressBar(activity));
        dialog.setCancelable(false);
        return dialog;
    }
}
