/*
 * Groups the read and write external storage permissions that MainActivity checks and requests
 * together.
 */
package com.dorvivia.developer;

import android.Manifest;

public class PermissionGroups {

    public static class StoragePermissions {
        public static final String[] STORAGE_PERMISSIONS = {
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
    }
}
