/*
 * Runs GridEditorActivity under Robolectric with native graphics on a 300 by 200 test picture. It
 * checks the share intent and the saved JPEG's pixels, that a flip mirrors the sticker's pixels,
 * and that the saved matrix log matches both a replay and a recreation. It also checks which
 * sticker bitmaps get recycled, and that only RESULT_HOME from the share screen closes the editor.
 */
package com.dorvivia.developer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import com.dorvivia.beard.man.R;
import com.dorvivia.beard.man.view.GridEditorImageView;
import com.dorvivia.beard.man.view.StickerImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GridEditorActivityTest {

    private ActivityController<GridEditorActivity> controller;
    private GridEditorActivity editor;

    @Before
    public void open() throws Exception {
        File picture = TestPictures.jpeg(new File(RuntimeEnvironment.getApplication().getCacheDir(), "crop.jpg"), 300, 200);
        controller = Robolectric.buildActivity(GridEditorActivity.class,
                new Intent().putExtra("ThePicReturnId", picture.getAbsolutePath())).setup();
        // Runs the posted tasks so the editor is laid out before any test reads sizes or pixels.
        shadowOf(Looper.getMainLooper()).idle();
        editor = controller.get();
    }

    private static float[] matrixValues(Activity activity) {
        float[] values = new float[9];
        ((GridEditorImageView) activity.findViewById(R.id.ivGrid)).getImageMatrix().getValues(values);
        return values;
    }

    private static int[] stickerPixels(StickerImageView sticker) {
        Bitmap bitmap = ((BitmapDrawable) sticker.getDrawable()).getBitmap();
        // Copies the pixels row by row with the bitmap width as stride, so index i is row i /
        // width, column i % width.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return pixels;
    }

    @Test
    public void saveWritesPictureWithStickerAndOpensShare() {
        editor.findViewById(R.id.btnSave).performClick();
        // save uses startActivityForResult, so the intent is read from the for-result record.
        Intent share = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());

        Bitmap saved = BitmapFactory.decodeFile(share.getStringExtra("EXTRA_BPE_PIC_PATH"));
        View frame = editor.findViewById(R.id.layoutFrame);
        // Equal widths show that the JPEG was rendered from the frame itself.
        assertEquals(frame.getWidth(), saved.getWidth());
        int corner = saved.getPixel(2, 2);
        // The pixel at (2, 2) must have red or blue above 200 and green below 60, so the file
        // holds a drawn picture there and not an empty frame.
        assertTrue(Math.max(Color.red(corner), Color.blue(corner)) > 200 && Color.green(corner) < 60);
        // The sticker's triangle fills its lower left corner with orange.
        View sticker = editor.findViewById(R.id.ivSticker);
        // getLeft and getBottom are relative to the sticker's parent, so this point, 8 pixels in
        // from the sticker's lower left corner, lands in the saved image only while the sticker
        // sits directly in layoutFrame.
        int inSticker = saved.getPixel(sticker.getLeft() + 8, sticker.getBottom() - 8);
        assertTrue(Color.red(inSticker) > 200 && Color.green(inSticker) > 100 && Color.blue(inSticker) < 60);
    }

    @Test
    public void flipMirrorsTheStickerAndFlipAgainRestoresIt() {
        StickerImageView sticker = (StickerImageView) editor.findViewById(R.id.ivSticker);
        // Used as the row length, which assumes the drawable's intrinsic width equals the width of
        // its bitmap.
        int size = sticker.getDrawable().getIntrinsicWidth();
        int[] first = stickerPixels(sticker);

        editor.findViewById(R.id.btnFlip).performClick();
        int[] flipped = stickerPixels(sticker);
        for (int i = 0; i < first.length; i++) {
            // The mirror index is the row start, i - i % size, plus the column counted from the
            // right. With size 4, i = 5 (row 1, column 1) must match flipped index 4 + 4 - 1 - 1 =
            // 6.
            assertEquals(first[i], flipped[i - i % size + size - 1 - i % size]);
        }
        editor.findViewById(R.id.btnFlip).performClick();
        // A second flip must give back exactly the original pixels.
        assertArrayEquals(first, stickerPixels(sticker));
    }

    @Test
    public void savedMatrixIsRestoredAndSurvivesRecreation() {
        Bundle bundle = new Bundle();
        ((GridEditorImageView) editor.findViewById(R.id.ivGrid)).saveState(bundle);
        float[] before = matrixValues(editor);
        MatrixState restored = new MatrixState();
        // setScale clears the log, so replaying the log on the current scale with factor 1 must
        // rebuild the same matrix; this shows the saved log starts from a plain scale.
        restored.setScale(before[Matrix.MSCALE_X], before[Matrix.MSCALE_Y]);
        MatrixState.restoreFrom(restored, bundle, 1, 1);
        float[] values = new float[9];
        restored.getValues(values);
        assertArrayEquals(before, values, 0.001f);

        // recreate passes the saved state to the new activity, whose onCreate posts restoreState;
        // idle then runs that task.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(before, matrixValues(controller.get()), 0.001f);

        // Restored once: a new picture afterwards gets its own covering scale.
        GridEditorImageView grid = (GridEditorImageView) controller.get().findViewById(R.id.ivGrid);
        grid.setImageBitmap(Bitmap.createBitmap(100, 400, Bitmap.Config.ARGB_8888));
        // The expected value is the covering scale: a 300 by 600 view would give max(3, 1.5) = 3.
        assertEquals(Math.max(grid.getWidth() / 100f, grid.getHeight() / 400f), matrixValues(controller.get())[Matrix.MSCALE_X], 0.001f);
    }

    @Test
    public void stickerRecyclesOnlyTheAssetPictureItDecodedAndKeepsItWhenALoadFails() throws Exception {
        StickerImageView sticker = (StickerImageView) editor.findViewById(R.id.ivSticker);
        Bitmap asset = ((BitmapDrawable) sticker.getDrawable()).getBitmap();
        try {
            // The expected IOException is swallowed, since only the sticker's state afterwards is
            // checked.
            sticker.setImageAssetPath("missing.png");
        } catch (java.io.IOException expected) {
        }
        // A failed load must neither replace nor recycle the asset bitmap in use.
        assertFalse(asset.isRecycled());

        sticker.setImageResource(android.R.drawable.ic_menu_camera);
        Bitmap resource = ((BitmapDrawable) sticker.getDrawable()).getBitmap();
        editor.findViewById(R.id.btnFlip).performClick();
        // Flipping a resource image keeps the same Bitmap object in the drawable.
        assertSame(resource, ((BitmapDrawable) sticker.getDrawable()).getBitmap());
        sticker.setImageAssetPath("sticker.png");
        // Loading the asset again must not recycle a bitmap that the sticker did not decode
        // itself.
        assertFalse(resource.isRecycled());
    }

    @Test
    public void homeFromShareEndsTheEditorAndBackDoesNot() {
        editor.findViewById(R.id.btnSave).performClick();
        // getNextStartedActivity consumes the intent, so each save is answered once; a cancelled
        // answer leaves the editor open.
        shadowOf(editor).receiveResult(shadowOf(editor).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertFalse(editor.isFinishing());

        editor.findViewById(R.id.btnSave).performClick();
        // 886 is the editor's RESULT_HOME value.
        shadowOf(editor).receiveResult(shadowOf(editor).getNextStartedActivity(), 886, null);
        assertTrue(editor.isFinishing());
    }
}
