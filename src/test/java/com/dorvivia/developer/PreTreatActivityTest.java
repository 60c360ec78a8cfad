/*
 * Drives PreTreatActivity, which gets a picture path in the EXTRA_PRE_CHOOSE_PIC extra, through
 * loading, crop-mode buttons, rotate, mirror and confirm. Each test writes a fresh 600 by 400 JPEG
 * into the cache dir and opens the activity on it. It then reads back either the bitmap shown in
 * cropIvPic or the file named by the ThePicReturnId extra of the started GridEditorActivity. The
 * red-left, blue-right picture lets a single pixel sample tell whether the result was turned or
 * mirrored.
 */
package com.dorvivia.developer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvivia.beard.man.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PreTreatActivityTest {

    /**
     * Runs the activity up to resumed with the path extra under the same key that MainActivity
     * uses when it starts this activity.
     */
    private static PreTreatActivity open(File picture) {
        Intent intent = new Intent().putExtra("EXTRA_PRE_CHOOSE_PIC", picture.getAbsolutePath());
        return Robolectric.buildActivity(PreTreatActivity.class, intent).setup().get();
    }

    private static Bitmap shown(PreTreatActivity activity) {
        // The casts require the picture to be shown as a BitmapDrawable; any other drawable makes
        // the cast throw and the test fail.
        return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.cropIvPic)).getDrawable()).getBitmap();
    }

    private static File picture(String name) throws Exception {
        return TestPictures.jpeg(new File(RuntimeEnvironment.getApplication().getCacheDir(), name), 600, 400);
    }

    @Test
    public void exifOrientationTurnsThePicture() throws Exception {
        File turned = picture("turned.jpg");
        ExifInterface exif = new ExifInterface(turned.getAbsolutePath());
        // Only the EXIF orientation tag is changed, so turned.jpg and plain.jpg have the same
        // pixels and only the tag can explain a different shape.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();

        Bitmap plain = shown(open(picture("plain.jpg")));
        // Without a tag the 600 by 400 picture stays wider than tall, so the taller bitmap below
        // can come only from the ROTATE_90 tag.
        assertTrue(plain.getWidth() > plain.getHeight());
        Bitmap rotated = shown(open(turned));
        assertTrue(rotated.getWidth() < rotated.getHeight());
    }

    @Test
    public void eachModeHighlightsItsOwnIconAndLabelAlone() throws Exception {
        PreTreatActivity activity = open(picture("modes.jpg"));
        // Each row holds one mode's clickable layout, its icon and its label, covering the custom,
        // fixed-ratio and original modes.
        int[][] modes = {{R.id.layoutCustom, R.id.ivCustom, R.id.tvCustom}, {R.id.layout11, R.id.iv11, R.id.tv11},
                {R.id.layout23, R.id.iv23, R.id.tv23}, {R.id.layout32, R.id.iv32, R.id.tv32}, {R.id.layout34, R.id.iv34, R.id.tv34},
                {R.id.layout43, R.id.iv43, R.id.tv43}, {R.id.layout916, R.id.iv916, R.id.tv916},
                {R.id.layout169, R.id.iv169, R.id.tv169}, {R.id.layoutOri, R.id.ivOri, R.id.tvOri}};
        for (int[] picked : modes) {
            activity.findViewById(picked[0]).performClick();
            for (int[] mode : modes) {
                // Rows are compared by identity, so after each click only the picked mode's icon
                // is selected and its label is 0xFF2B4EFF, while every other icon is cleared and
                // every other label is 0xFF6F6F6F; no earlier pick may stay highlighted.
                assertEquals(mode == picked, activity.findViewById(mode[1]).isSelected());
                assertEquals(mode == picked ? 0xFF2B4EFF : 0xFF6F6F6F, ((TextView) activity.findViewById(mode[2])).getCurrentTextColor());
            }
        }
    }

    /** Confirms, drawing the crop view while the crop is saved, until the editor is started. */
    private static Intent confirm(PreTreatActivity activity) throws Exception {
        activity.findViewById(R.id.btnConfirm).performClick();
        // A dialog must already be showing right after the click, while the crop is being saved.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        Intent editor = null;
        Canvas canvas = new Canvas(Bitmap.createBitmap(800, 800, Bitmap.Config.ARGB_8888));
        // Polls up to 100 rounds of 50 ms, about five seconds; the sleep gives work on other
        // threads time to finish, and idling the main looper runs what it posted, such as starting
        // the editor.
        for (int i = 0; i < 100 && editor == null; i++) {
            Thread.sleep(50);
            activity.findViewById(R.id.cropIvPic).draw(canvas);
            shadowOf(Looper.getMainLooper()).idle();
            editor = shadowOf(activity).getNextStartedActivity();
        }
        // Drawing once more after the editor has started makes the test fail if the crop view can
        // no longer draw at that point.
        activity.findViewById(R.id.cropIvPic).draw(canvas);
        // If no editor started within the rounds, editor is still null and this line throws, which
        // fails the test.
        assertEquals(GridEditorActivity.class.getName(), editor.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        return editor;
    }

    @Test
    public void confirmSavesTheCropUnmirroredAndOpensEditor() throws Exception {
        // With no turn or mirror, the sample a quarter of the way across must still be red, so
        // confirm adds no mirroring of its own.
        Bitmap saved = BitmapFactory.decodeFile(confirm(open(picture("unmirrored.jpg"))).getStringExtra("ThePicReturnId"));
        int left = saved.getPixel(saved.getWidth() / 4, saved.getHeight() / 2);
        // Loose bounds, red above 200 and blue below 60, absorb JPEG loss from both the test
        // picture and the saved crop.
        assertTrue(Color.red(left) > 200 && Color.blue(left) < 60);
    }

    @Test
    public void confirmSavesMirroredCropAndOpensEditor() throws Exception {
        PreTreatActivity activity = open(picture("confirm.jpg"));
        // Two clicks give a half turn, so the picture keeps its 600 by 400 landscape shape.
        activity.findViewById(R.id.layoutRotate).performClick();
        activity.findViewById(R.id.layoutRotate).performClick();
        activity.findViewById(R.id.layout23).performClick();
        // Mirror comes last, after the frame is chosen, and must still reach the saved file.
        activity.findViewById(R.id.layoutMirror).performClick();
        Intent editor = confirm(activity);
        Bitmap saved = BitmapFactory.decodeFile(editor.getStringExtra("ThePicReturnId"));
        // A 2:3 frame inside a 600 by 400 picture is at most 266 by 400 (400 * 2 / 3 truncated), a
        // ratio of 0.665, which falls within the 0.01 tolerance of 0.667.
        assertEquals(2 / 3f, saved.getWidth() / (float) saved.getHeight(), 0.01f);
        // Turned twice, the picture is red on the right; mirrored, red comes back to the left.
        int left = saved.getPixel(saved.getWidth() / 4, saved.getHeight() / 2);
        int right = saved.getPixel(saved.getWidth() * 3 / 4, saved.getHeight() / 2);
        assertTrue(Color.red(left) > 200 && Color.blue(left) < 60);
        assertTrue(Color.blue(right) > 200 && Color.red(right) < 60);
    }
}
