/*
 * The builder collects the permissions and two listeners, and start then adds a RequestFragment
 * with no view and attaches it at once so that it can ask the system. The fragment's result
 * callback removes the fragment and hands the grant results to onResult, which runs either the
 * granted or the denied PermissionCallback. The settings listeners are button handlers for a
 * dialog that sends the user to this app's settings page.
 */
package com.dorvivia.developer;

import android.app.Activity;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

/**
 * Asks the system for permissions and calls the granted listener when all are granted, else the
 * denied one. A headless fragment receives the answer, so the activity needs no
 * onRequestPermissionsResult of its own.
 */
public class PermissionRequest {

    private static final String FRAGMENT_TAG = "PermissionRequest";

    private final Activity activity;
    /**
     * Must be set before start, which passes it straight to requestPermissions.
     */
    private String[] permissions;
    private GrantedListener grantedListener;
    private DeniedListener deniedListener;

    PermissionRequest(Activity activity) {
        this.activity = activity;
    }

    public PermissionRequest permissions(String[] permissions) {
        this.permissions = permissions;
        return this;
    }

    public PermissionRequest onGranted(GrantedListener listener) {
        this.grantedListener = listener;
        return this;
    }

    public PermissionRequest onDenied(DeniedListener listener) {
        this.deniedListener = listener;
        return this;
    }

    public void start() {
        RequestFragment fragment = new RequestFragment();
        fragment.request = this;
        // executePendingTransactions attaches the fragment immediately, because requestPermissions
        // throws on a fragment that is not attached.
        activity.getFragmentManager().beginTransaction().add(fragment, FRAGMENT_TAG).commit();
        activity.getFragmentManager().executePendingTransactions();
        // The request code is not checked in the result, so any fixed value works here.
        fragment.requestPermissions(permissions, 1);
    }

    private void onResult(int[] grantResults) {
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                // A single non-granted result is enough to run the denied callback, once. Both
                // listeners must be set, since each branch dereferences its own listener.
                deniedListener.callback.onDenied();
                return;
            }
        }
        grantedListener.callback.onGranted();
    }

    public static class RequestFragment extends Fragment {

        private PermissionRequest request;

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            // The fragment removes itself before dispatching, so no fragment stays behind after
            // the answer.
            getFragmentManager().beginTransaction().remove(this).commit();
            request.onResult(grantResults);
        }
    }

    /**
     * Overridden by the caller for what follows the answer.
     */
    public static class PermissionCallback {
        /**
         * Both defaults do nothing, so a caller overrides only the outcome it needs.
         */
        public void onGranted() {
        }

        public void onDenied() {
        }
    }

    public static class GrantedListener {
        private final PermissionCallback callback;

        public GrantedListener(PermissionCallback callback) {
            this.callback = callback;
        }
    }

    public static class DeniedListener {
        private final PermissionCallback callback;

        public DeniedListener(PermissionCallback callback, Activity activity) {
            this.callback = callback;
        }
    }

    /**
     * The settings dialog's Yes: opens this app's page in the system settings.
     */
    public static class SettingsYesListener implements DialogInterface.OnClickListener {
        private final Activity activity;

        public SettingsYesListener(Activity activity, PermissionCallback callback, String[] perms) {
            this.activity = activity;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The package: Uri names this app, so the settings page opens on its details, where
            // the user can grant permissions by hand.
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", activity.getPackageName(), null));
            activity.startActivity(intent);
        }
    }

    /**
     * The settings dialog's No: closes it.
     */
    public static class SettingsNoListener implements DialogInterface.OnClickListener {
        public SettingsNoListener(Activity activity) {
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    }
}
