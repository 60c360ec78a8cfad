/*
 * Checks MainActivity's picture flow under Robolectric with native graphics, which the JPEG
 * writing in TestPictures needs. The choose button must start an image picker, a cancelled pick
 * must start nothing, and a picked file Uri must lead to PreTreatActivity with a path whose bytes
 * equal the picked picture.
 */
package com.dorvivia.developer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.dorvivia.beard.man.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    @Test
    public void pickedPictureReachesPreTreatAndCancelStartsNothing() throws Exception {
        // Storage is granted before the activity is built, so the test need not answer a
        // permission request before the picker.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionGroups.StoragePermissions.STORAGE_PERMISSIONS);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        File picture = TestPictures.jpeg(new File(main.getFilesDir(), "picked.jpg"), 60, 40);

        main.findViewById(R.id.btnChoose).performClick();
        Intent pick = shadowOf(main).getNextStartedActivity();
        assertEquals("image/*", pick.getType());
        shadowOf(main).receiveResult(pick, Activity.RESULT_CANCELED, null);
        // A cancelled result must start no activity, so PreTreatActivity is never opened without a
        // picture.
        assertNull(shadowOf(main).getNextStartedActivity());

        main.findViewById(R.id.btnChoose).performClick();
        pick = shadowOf(main).getNextStartedActivity();
        // The result carries a file Uri as its data, the way a picker returns the chosen item.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        Intent preTreat = shadowOf(main).getNextStartedActivity();
        assertEquals(PreTreatActivity.class.getName(), preTreat.getComponent().getClassName());
        // Bytes are compared rather than paths, so the extra may name a copy elsewhere as long as
        // its content equals the picked file.
        assertArrayEquals(Files.readAllBytes(picture.toPath()),
                Files.readAllBytes(Paths.get(preTreat.getStringExtra("EXTRA_PRE_CHOOSE_PIC"))));
    }
}
