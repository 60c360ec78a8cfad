/*
 * Opens the system picker for an image once the storage permissions are held, asking for them
 * first if needed. The picked stream is copied into a fixed file in the cache directory, and that
 * file's path is passed to PreTreatActivity.
 */
package com.dorvivia.developer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.dorvivia.beard.man.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The app's home: picks a picture and hands a copy of it to PreTreatActivity.
 */
public class MainActivity extends Activity {

    /**
     * Request code for the picker; results with any other code fall through the check in
     * onActivityResult.
     */
    private static final int REQUEST_PICK = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        findViewById(R.id.btnChoose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                choosePicture();
            }
        });
    }

    /**
     * PreTreatActivity writes its temp file to the external storage, so the storage permissions
     * come first.
     */
    private void choosePicture() {
        final String[] perms = PermissionGroups.StoragePermissions.STORAGE_PERMISSIONS;
        // When the permissions are already granted, the picker opens without asking.
        if (PermissionHelper.hasPermissions(this, perms)) {
            openGallery();
        } else {
            // Only onGranted is overridden, so a denial leaves the screen as it was.
            PermissionRequest.PermissionCallback callback = new PermissionRequest.PermissionCallback() {
                @Override
                public void onGranted() {
                    openGallery();
                }
            };
            PermissionHelper.with(this)
                    .request()
                    .permissions(perms)
                    .onGranted(new PermissionRequest.GrantedListener(callback))
                    .onDenied(new PermissionRequest.DeniedListener(callback, this))
                    .start();
        }
    }

    private void openGallery() {
        // GET_CONTENT with an image type lets any picker or file app answer.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_PICK);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks, other request codes and missing data all end here, with nothing opened.
        if (requestCode != REQUEST_PICK || resultCode != RESULT_OK || data == null) {
            return;
        }
        // The picked Uri may be content:// or file://; a copy in the cache gives PreTreatActivity a
        // file path in both cases.
        File file = new File(getCacheDir(), "chosen_pic");
        // The file name is fixed, so each pick overwrites the previous copy.
        try {
            InputStream in = getContentResolver().openInputStream(data.getData());
            OutputStream out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int count;
            // read returns -1 at the end of the stream, which ends the loop; the data is copied in
            // chunks of up to 8192 bytes.
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            in.close();
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
            // When the copy fails, the next screen is not started.
            return;
        }
        Intent intent = new Intent(this, PreTreatActivity.class);
        // PreTreatActivity reads the path from this extra.
        intent.putExtra("EXTRA_PRE_CHOOSE_PIC", file.getAbsolutePath());
        startActivity(intent);
    }
}
