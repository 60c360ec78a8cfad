/*
 * An image view that records where its current image came from so it can reload it when the flip
 * setting changes. Asset loads decode the file, mirror it if flipping is on, and store the path
 * and type. Resource and bitmap setters reset the type to -1, so a later flip change leaves their
 * image alone. Bitmaps set directly are wrapped in a GridDrawable, and non-null URIs are refused.
 */
package com.dorvivia.beard.man.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.dorvivia.developer.GridDrawable;

import java.io.IOException;
import java.io.InputStream;

public class StickerImageView extends AppCompatImageView {

    /**
     * Value of imagePathType while the shown image was decoded from an asset; -1 marks every other
     * source.
     */
    public static int ASSET_PATH_TYPE = 1;

    private String imagePath;

    private int imageResource;

    /**
     * Starts at -1 and becomes ASSET_PATH_TYPE only after a successful asset load, which is what
     * setFlipFlag checks before reloading.
     */
    private int imagePathType = -1;

    private boolean flipFlag = false;

    public StickerImageView(Context context) {
        super(context);
    }

    public StickerImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public StickerImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Scaling x by -1 mirrors the image across its vertical axis, so in a 100-pixel-wide bitmap
     * column 0 ends up at column 99; a new bitmap of the same size is returned with filtering on.
     */
    private static Bitmap flipHorizontally(Bitmap src) {

        Matrix sideInversion = new Matrix();
        sideInversion.preScale(-1f, 1f);
        return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), sideInversion, true);
    }

    public boolean getFlipFlag() {
        return this.flipFlag;
    }

    public void setFlipFlag(boolean flipFlag) {
        // The flag is stored before the reload so setImageAssetPath sees the new value; for
        // non-asset images it only affects later asset loads, and a failed reload is printed while
        // the current image stays.
        this.flipFlag = flipFlag;
        try {
            if (this.imagePathType == ASSET_PATH_TYPE) {
                this.setImageAssetPath(this.imagePath);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public String getImagePath() {
        return imagePath;
    }

    public int getImagePathType() {
        return imagePathType;
    }

    public int getImageResource() {
        return imageResource;
    }

    @Override
    public void setImageResource(int resId) {
        // Records the id; the image no longer comes from an asset.
        this.imageResource = resId;
        this.imagePathType = -1;
        super.setImageResource(resId);
    }

    public void setImageAssetPath(String path) throws IOException {
        Bitmap b;

        // If opening the asset throws, the method exits before any field or the shown image
        // changes.
        InputStream is = this.getContext().getAssets().open(path);

        try {
            b = BitmapFactory.decodeStream(is);
        } finally {
            if (is != null) {
                is.close();
            }
        }

        // then recycle the current image, once decoded here from an asset
        Drawable drawable = this.getDrawable();
        if (this.imagePathType == ASSET_PATH_TYPE && drawable != null && drawable instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }

        // Path and type are stored once the asset is decoded, so a failed load keeps naming the
        // shown one.
        this.imagePath = path;
        this.imagePathType = ASSET_PATH_TYPE;

        if (flipFlag) {
            b = flipHorizontally(b);
        }

        // Calls the parent directly, bypassing this class's setImageBitmap, so asset images stay
        // as a plain BitmapDrawable that the recycle step above can find on the next load.
        super.setImageBitmap(b);
    }

    private void recycleCurrentBitmap() {
        Drawable drawable = this.getDrawable();
        if (drawable != null && drawable instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        // Clearing the type keeps a later setFlipFlag from replacing this bitmap with the last
        // asset.
        this.imagePathType = -1;
        if (bm != null)
            super.setImageDrawable(new GridDrawable(getResources(), bm));
        else
            super.setImageBitmap(null);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        if (drawable != null)
            super.setImageDrawable(drawable);
        else
            super.setImageDrawable(null);
    }

    @Override
    public void setImageURI(Uri uri) {
        // Only null is accepted, and it clears the image through the parent.
        if (uri != null) {
            throw new UnsupportedOperationException();
        } else {
            super.setImageURI(null);
        }
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        super.setOnClickListener(l);
    }
}
