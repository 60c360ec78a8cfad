/*
 * Holds the static permission checks, which query the system directly. with(activity).request()
 * returns a PermissionRequest builder bound to that activity.
 */
package com.dorvivia.developer;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

public class PermissionHelper {

    private final Activity activity;

    private PermissionHelper(Activity activity) {
        this.activity = activity;
    }

    public static PermissionHelper with(Activity activity) {
        return new PermissionHelper(activity);
    }

    public PermissionRequest request() {
        return new PermissionRequest(activity);
    }

    /**
     * True when every permission is granted.
     */
    public static boolean hasPermissions(Context context, String[] perms) {
        for (String perm : perms) {
            // Checks with this process's pid and uid, so any Context works; an empty array gives
            // true.
            if (context.checkPermission(perm, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when the system says a rationale should be shown for any of them.
     */
    public static boolean shouldShowRationale(Activity activity, String[] perms) {
        // One permission is enough to return true; an empty array gives false.
        for (String perm : perms) {
            if (activity.shouldShowRequestPermissionRationale(perm)) {
                return true;
            }
        }
        return false;
    }
}
