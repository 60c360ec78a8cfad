/*
 * Decodes the picture path from the intent into the grid view, puts the sticker asset over it and
 * wires the back, flip and save buttons. Save renders layoutFrame into a bitmap, writes it as a
 * JPEG and starts ShareActivity for a result; a RESULT_HOME answer ends the editor as well. The
 * grid view's matrix goes out through onSaveInstanceState and comes back after layout in onCreate.
 */
package com.dorvivia.developer;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;

import com.dorvivia.beard.man.R;
import com.dorvivia.beard.man.view.GridEditorImageView;
import com.dorvivia.beard.man.view.StickerImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Shows the cropped picture with a sticker over it, flips the sticker, and saves both as they are
 * seen before handing the file to ShareActivity.
 */
public class GridEditorActivity extends EditorBaseActivity {

    /**
     * Only this code is checked in onActivityResult, so any other result is ignored.
     */
    private static final int REQUEST_SHARE = 1;

    /**
     * ShareActivity's result for Home and Make new.
     */
    private static final int RESULT_HOME = 886;

    private View layoutFrame;
    private GridEditorImageView gridView;
    private StickerImageView stickerView;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_grid_editor);
        layoutFrame = findViewById(R.id.layoutFrame);
        gridView = (GridEditorImageView) findViewById(R.id.ivGrid);
        stickerView = (StickerImageView) findViewById(R.id.ivSticker);

        // The path comes from the ThePicReturnId extra, and the bitmap is decoded at full size.
        gridView.setImageBitmap(BitmapFactory.decodeFile(getIntent().getStringExtra("ThePicReturnId")));
        gridView.requestReset();
        try {
            // A missing sticker asset is only logged, and the editor still opens.
            stickerView.setImageAssetPath("sticker.png");
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (savedInstanceState != null) {
            // restoreState divides by the view's current size, so it waits for the layout.
            gridView.post(new Runnable() {
                @Override
                public void run() {
                    gridView.restoreState(savedInstanceState);
                }
            });
        }

        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.btnFlip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each press inverts the flag, so two presses show the sticker as it was.
                stickerView.setFlipFlag(!stickerView.getFlipFlag());
            }
        });
        findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    /**
     * Writes the frame, picture and sticker as seen, to a new JPEG and opens the share screen on
     * it; a failed write still opens it, and it then reports the failure.
     */
    private void save() {
        // The bitmap is sized to the frame, so the frame must already be laid out: a zero width or
        // height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(layoutFrame.getWidth(), layoutFrame.getHeight(), Bitmap.Config.ARGB_8888);
        // Drawing the frame draws its children in order, so the sticker lands over the picture as
        // it does on screen.
        layoutFrame.draw(new Canvas(bitmap));
        // The file is named by the time in milliseconds, so each save makes a new file in the
        // app's own pictures folder.
        File file = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), System.currentTimeMillis() + ".jpg");
        try {
            FileOutputStream fos = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The bitmap is freed before the share screen opens, because the pixels are already in the
        // file or lost by this point.
        bitmap.recycle();

        Intent intent = new Intent(this, ShareActivity.class);
        intent.putExtra("EXTRA_BPE_PIC_PATH", file.getAbsolutePath());
        // Started for a result so that onActivityResult can close this screen too.
        startActivityForResult(intent, REQUEST_SHARE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SHARE && resultCode == RESULT_HOME) {
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the grid view's matrix so that the posted restoreState in onCreate can rebuild
        // it.
        gridView.saveState(outState);
    }
}
