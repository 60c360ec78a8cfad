/*
 * Wraps AlertDialog.Builder so that a dialog is described by string resource ids. Title and
 * message go to the builder at once, while button texts and listeners are held in fields and
 * applied together in show.
 */
package com.dorvivia.developer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class DialogHelper {

    /**
     * Builds an AlertDialog from string resource ids; it can't be cancelled unless setCancelable()
     * is called.
     */
    public static class AlertBuilder {
        private final AlertDialog.Builder builder;
        /**
         * Button text ids stay 0 until their setters run; show always passes both to the builder,
         * so both setters are expected before show.
         */
        private int positiveId;
        private int negativeId;
        /**
         * A null listener still gives a working button, because AlertDialog dismisses itself after
         * the click.
         */
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener negativeListener;

        public AlertBuilder(Context context) {
            builder = new AlertDialog.Builder(context).setCancelable(false);
        }

        public AlertBuilder setTitle(int titleId) {
            builder.setTitle(titleId);
            return this;
        }

        public AlertBuilder setMessage(int messageId) {
            builder.setMessage(messageId);
            return this;
        }

        public AlertBuilder setPositiveButton(int textId) {
            positiveId = textId;
            return this;
        }

        public AlertBuilder setNegativeButton(int textId) {
            negativeId = textId;
            return this;
        }

        public AlertBuilder setPositiveListener(DialogInterface.OnClickListener listener) {
            positiveListener = listener;
            return this;
        }

        public AlertBuilder setNegativeListener(DialogInterface.OnClickListener listener) {
            negativeListener = listener;
            return this;
        }

        /**
         * Only turns cancelling on; nothing here sets it back to the constructor's false.
         */
        public AlertBuilder setCancelable() {
            builder.setCancelable(true);
            return this;
        }

        public AlertDialog show() {
            // The builder is kept, so a second call to show makes a second dialog with the same
            // settings.
            return builder.setPositiveButton(positiveId, positiveListener)
                    .setNegativeButton(negativeId, negativeListener)
                    .show();
        }
    }
}
