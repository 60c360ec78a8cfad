/*
 * Prepares a picked photo for the grid editor. onCreate decodes the file named by the intent
 * extra, shrinks it toward the display size, turns it upright from its EXIF orientation and shows
 * it in a CropImageView. The mode buttons share one listener whose view tag picks an action in
 * applyCropMode, and the mirrored flag links the on-screen flip to the pixel flip done at save
 * time. On confirm, the cropped bitmap goes to SaveImageTask, which writes it as a JPEG at
 * tempFilePath on a background thread, then opens GridEditorActivity with that path, recycles both
 * bitmaps and finishes.
 */
package com.dorvivia.developer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvivia.beard.man.R;
import com.isseiaoki.simplecropview.CropImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class PreTreatActivity extends Activity {

	private Bitmap sourceBitmap;
	private CropImageView cropView;
	/**
	 * Set when the user has flipped the view horizontally an odd number of times; saveImage reads
	 * it to mirror the saved pixels to match.
	 */
	private boolean mirrored;
	private ImageView customIcon, squareIcon, ratio2By3Icon, ratio3By2Icon, ratio3By4Icon, ratio4By3Icon, ratio9By16Icon, ratio16By9Icon,
			originalIcon;
	private TextView customLabel, squareLabel, ratio2By3Label, ratio3By2Label, ratio3By4Label, ratio4By3Label, ratio9By16Label,
			ratio16By9Label, originalLabel;
	private String tempFilePath;
	private Dialog progressDialog;
	private View.OnClickListener modeClickListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pretreat);
		modeClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Every view given this listener has an Integer tag set below (1 to 11), so the
				// tag's string form always parses back to that number.
				String value = v.getTag().toString();
				int mode = Integer.parseInt(value);
				applyCropMode(mode);
			}
		};

		try {
			String imgPath = getIntent().getStringExtra("EXTRA_PRE_CHOOSE_PIC");
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// This first pass only reads the image size into outWidth and outHeight, so the
			// returned bitmap is null here.
			opts.inJustDecodeBounds = true;
			Bitmap bitmap = BitmapFactory.decodeFile(imgPath, opts);
			int imgRealW = opts.outWidth;
			int imgRealH = opts.outHeight;

			Display defDis = getWindowManager().getDefaultDisplay();
			int screenW = defDis.getWidth();
			int screenH = defDis.getHeight();
			opts.inSampleSize = 1;

			// The sample size comes from the longer side divided by the matching screen side,
			// using integer division. For example, a 4000x3000 image on a 1080-wide screen gives
			// 4000/1080 = 3, which BitmapFactory rounds down to a power of two, so the image
			// decodes at 2000x1500.
			if (imgRealW > imgRealH) {
				if (imgRealW > screenW) {
					opts.inSampleSize = imgRealW / screenW;
				}
			} else {
				if (imgRealH > screenH) {
					opts.inSampleSize = imgRealH / screenH;
				}
			}
			opts.inJustDecodeBounds = false;
			bitmap = BitmapFactory.decodeFile(imgPath, opts);

			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			int width = metrics.widthPixels;
			int height = metrics.heightPixels;

			// If decoding failed, bitmap is null and this call throws, so the catch below leaves
			// sourceBitmap unset.
			if (bitmap.getWidth() <= width && bitmap.getHeight() <= height) {
				sourceBitmap = bitmap;
			} else {
				float scaleW = width * 1.0f / bitmap.getWidth();
				float scaleH = height * 1.0f / bitmap.getHeight();
				Bitmap result;
				// The larger of the two factors is used, so the result covers the display in both
				// dimensions and one side matches it exactly. For example, 2000x1500 on 1080x1920
				// gives scaleW 0.54 and scaleH 1.28, so the result is 2560x1920.
				if (scaleW >= scaleH) {
					result = Bitmap.createScaledBitmap(bitmap, width, (int) (bitmap.getHeight() * scaleW), true);
				} else {
					result = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * scaleH), height, true);
				}
				sourceBitmap = result;
			}

			// The orientation is read from the original file, since the decoded bitmap keeps no
			// EXIF data. It is applied after scaling, so the rotation works on the smaller bitmap.
			ExifInterface exif = new ExifInterface(imgPath);
			// A missing tag yields -1, and any value other than the three rotations, flips
			// included, leaves degrees at 0.
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
			int degrees = 0;
			if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
				degrees = 180;
			} else if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
				degrees = 90;
			} else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
				degrees = 270;
			}

			if (degrees != 0) {
				Matrix matrix = new Matrix();
				matrix.postRotate(degrees);
				sourceBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(), matrix, true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		cropView = (CropImageView) findViewById(R.id.cropIvPic);
		cropView.setImageBitmap(sourceBitmap);
		cropView.setScaleType(ImageView.ScaleType.FIT_XY);
		cropView.setAdjustViewBounds(true);

		Typeface face0 = Typeface.createFromAsset(this.getAssets(), "coves_bold_0.otf");
		LinearLayout layoutMirror, layoutRotate, layoutCustom, layout11, layout23, layout32, layout34, layout43, layout916, layout169, layoutOri;
		TextView tvMirror, tvRotate, tvChip;
		ImageButton btnCancel, btnConfirm;
		mirrored = false;
		layoutMirror = (LinearLayout) findViewById(R.id.layoutMirror);
		layoutMirror.setTag(1);
		layoutMirror.setOnClickListener(modeClickListener);
		tvMirror = (TextView) findViewById(R.id.tvMirror);
		tvMirror.setTypeface(face0);

		layoutRotate = (LinearLayout) findViewById(R.id.layoutRotate);
		layoutRotate.setTag(2);
		layoutRotate.setOnClickListener(modeClickListener);
		tvRotate = (TextView) findViewById(R.id.tvRotate);
		tvRotate.setTypeface(face0);

		layoutCustom = (LinearLayout) findViewById(R.id.layoutCustom);
		layoutCustom.setTag(3);
		layoutCustom.setOnClickListener(modeClickListener);
		customIcon = (ImageView) findViewById(R.id.ivCustom);
		customLabel = (TextView) findViewById(R.id.tvCustom);
		customLabel.setTypeface(face0);

		layout11 = (LinearLayout) findViewById(R.id.layout11);
		layout11.setTag(4);
		layout11.setOnClickListener(modeClickListener);
		squareIcon = (ImageView) findViewById(R.id.iv11);
		squareLabel = (TextView) findViewById(R.id.tv11);
		squareLabel.setTypeface(face0);

		layout23 = (LinearLayout) findViewById(R.id.layout23);
		layout23.setTag(5);
		layout23.setOnClickListener(modeClickListener);
		ratio2By3Icon = (ImageView) findViewById(R.id.iv23);
		ratio2By3Label = (TextView) findViewById(R.id.tv23);
		ratio2By3Label.setTypeface(face0);

		layout32 = (LinearLayout) findViewById(R.id.layout32);
		layout32.setTag(6);
		layout32.setOnClickListener(modeClickListener);
		ratio3By2Icon = (ImageView) findViewById(R.id.iv32);
		ratio3By2Label = (TextView) findViewById(R.id.tv32);
		ratio3By2Label.setTypeface(face0);

		layout34 = (LinearLayout) findViewById(R.id.layout34);
		layout34.setTag(7);
		layout34.setOnClickListener(modeClickListener);
		ratio3By4Icon = (ImageView) findViewById(R.id.iv34);
		ratio3By4Label = (TextView) findViewById(R.id.tv34);
		ratio3By4Label.setTypeface(face0);

		layout43 = (LinearLayout) findViewById(R.id.layout43);
		layout43.setTag(8);
		layout43.setOnClickListener(modeClickListener);
		ratio4By3Icon = (ImageView) findViewById(R.id.iv43);
		ratio4By3Label = (TextView) findViewById(R.id.tv43);
		ratio4By3Label.setTypeface(face0);

		layout916 = (LinearLayout) findViewById(R.id.layout916);
		layout916.setTag(9);
		layout916.setOnClickListener(modeClickListener);
		ratio9By16Icon = (ImageView) findViewById(R.id.iv916);
		ratio9By16Label = (TextView) findViewById(R.id.tv916);
		ratio9By16Label.setTypeface(face0);

		layout169 = (LinearLayout) findViewById(R.id.layout169);
		layout169.setTag(10);
		layout169.setOnClickListener(modeClickListener);
		ratio16By9Icon = (ImageView) findViewById(R.id.iv169);
		ratio16By9Label = (TextView) findViewById(R.id.tv169);
		ratio16By9Label.setTypeface(face0);

		layoutOri = (LinearLayout) findViewById(R.id.layoutOri);
		layoutOri.setTag(11);
		layoutOri.setOnClickListener(modeClickListener);
		originalIcon = (ImageView) findViewById(R.id.ivOri);
		originalLabel = (TextView) findViewById(R.id.tvOri);
		originalLabel.setTypeface(face0);

		// The starting selection matches what case 3 of applyCropMode sets: free crop with the
		// custom button highlighted.
		resetModeSelection();
		customIcon.setSelected(true);
		customLabel.setTextColor(0xFF2B4EFF);
		cropView.setCropMode(CropImageView.CropMode.FREE);
		btnCancel = (ImageButton) findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		tvChip = (TextView) findViewById(R.id.tvChip);
		tvChip.setTypeface(face0);
		btnConfirm = (ImageButton) findViewById(R.id.btnConfirm);
		btnConfirm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The crop result bitmap comes back through onSuccess. tempFilePath is assigned at
				// the end of onCreate, before any click can reach this line.
				cropView.startCrop(Uri.fromFile(new File(tempFilePath)), new BitmapCallback() {

					@Override
					public void onSuccess(Bitmap bitmap) {
						new SaveImageTask(bitmap).execute();
					}

					@Override
					public void onError() {
					}
				}, null);
			}
		});

		// This single fixed path is shared by the crop call, saveBitmap and the intent extra for
		// the editor.
		tempFilePath = Environment.getExternalStorageDirectory() + File.separator + "temp_ori_bpe_file";
	}

	/**
	 * Runs saving on a worker thread; the task's pre-execute and post-execute steps run on the UI
	 * thread around that work.
	 */
	final class SaveImageTask extends AsyncTask<Object, Integer, Object> {

		private Bitmap bitmap;

		private SaveImageTask(Bitmap bitmap) {
			this.bitmap = bitmap;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Shows the cropped result while saving, which is why openEditor must clear the view
			// before recycling this bitmap.
			cropView.setImageBitmap(bitmap);
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			// Only one loading dialog is ever created and it is reused, so the dialog shown by an
			// earlier run is dismissed first and then shown again.
			if (progressDialog == null) {
				progressDialog = BitmapLoader.createLoadingDialog(PreTreatActivity.this);
			}
			progressDialog.show();

		}

		@Override
		protected Object doInBackground(Object[] params) {
			// The return value is always null; the task's result carries no data and only signals
			// that saving is done.
			return saveImage();
		}

		protected void onPostExecute(Object obj) {
			// Opens the editor even when saving threw an IOException, because saveImage only logs
			// that error.
			openEditor();
		}

		private Void saveImage() {
			try {
				// Flipping the view through scaleX changes only how it is drawn, so the mirror is
				// applied here to the pixels that get written.
				if (mirrored) {
					Matrix matrix = new Matrix();
					matrix.postScale(-1, 1);
					// The -1 x-scale gives a same-size, pixel-exact mirror image. Filtering is off
					// because no resampling is needed.
					Bitmap maybeMirrored = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
					saveBitmap(maybeMirrored);
					if (maybeMirrored != null && !maybeMirrored.isRecycled()) {
						// Only the mirrored copy is recycled here; the task's own bitmap is kept
						// for openEditor to release.
						maybeMirrored.recycle();
					}
				} else {
					saveBitmap(bitmap);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

			return null;
		}

		private void openEditor() {
			Intent intent = new Intent(PreTreatActivity.this, GridEditorActivity.class);
			// The editor receives the file path under this key, not the bitmap itself.
			intent.putExtra("ThePicReturnId", tempFilePath);
			startActivity(intent);
			// Recycled only after the editor is started and just before finish, once the crop view
			// lets go of the crop that it shows since onPreExecute, so it never draws them recycled.
			cropView.setImageBitmap(null);
			if (bitmap != null && !bitmap.isRecycled()) {
				bitmap.recycle();
				bitmap = null;
			}
			if (sourceBitmap != null && !sourceBitmap.isRecycled()) {
				sourceBitmap.recycle();
				sourceBitmap = null;
			}
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			finish();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing the view first keeps it from drawing a recycled bitmap. After openEditor has
		// run, sourceBitmap is already null, so recycling is skipped.
		cropView.setImageBitmap(null);
		if (sourceBitmap != null && !sourceBitmap.isRecycled()) {
			sourceBitmap.recycle();
			sourceBitmap = null;
		}

	}

	// Decodes the file downsampled to roughly the display size.
	private Bitmap decodeSampledBitmap(String pathName) {
		// Follows the same bounds-then-sample steps as the start of onCreate, but with no scaling
		// to the display and no EXIF rotation.
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		Bitmap bitmap = BitmapFactory.decodeFile(pathName, opts);
		int imgRealW = opts.outWidth;
		int imgRealH = opts.outHeight;

		Display defDis = getWindowManager().getDefaultDisplay();
		int screenW = defDis.getWidth();
		int screenH = defDis.getHeight();
		opts.inSampleSize = 1;

		// For example, a 3000x4000 portrait image on a 1920-high screen gives 4000/1920 = 2, which
		// halves both sides.
		if (imgRealW > imgRealH) {
			if (imgRealW > screenW) {
				opts.inSampleSize = imgRealW / screenW;
			}
		} else {
			if (imgRealH > screenH) {
				opts.inSampleSize = imgRealH / screenH;
			}
		}

		opts.inJustDecodeBounds = false;
		bitmap = BitmapFactory.decodeFile(pathName, opts);
		return bitmap;
	}

	/**
	 * Modes 1 and 2 change only the image and leave the highlighted ratio button alone. Modes 3 to
	 * 11 set a crop mode, then clear every highlight before marking the chosen button, so exactly
	 * one stays selected. Unknown modes do nothing.
	 */
	private void applyCropMode(int mode) {
		switch (mode) {
		case 1:
			// Toggling the flag and negating scaleX together keep them in step: 1 becomes -1, then
			// 1 again on the next tap.
			mirrored = !mirrored;
			float flHor = cropView.getScaleX();
			flHor *= -1.0f;
			cropView.setScaleX(flHor);
			break;
		case 2:
			// Each tap adds another 90 degrees, so four taps bring the image back to where it
			// started.
			cropView.rotateImage(CropImageView.RotateAngle.ROTATE_90D);
			break;
		case 3:
			cropView.setCropMode(CropImageView.CropMode.FREE);
			resetModeSelection();
			customIcon.setSelected(true);
			customLabel.setTextColor(0xFF2B4EFF);
			break;
		case 4:
			cropView.setCropMode(CropImageView.CropMode.SQUARE);
			resetModeSelection();
			squareIcon.setSelected(true);
			squareLabel.setTextColor(0xFF2B4EFF);
			break;
		case 5:
			// Ratios 2:3 and 3:2 go through CUSTOM with an explicit ratio, while the other fixed
			// ratios use named crop modes.
			cropView.setCropMode(CropImageView.CropMode.CUSTOM);
			cropView.setCustomRatio(2, 3);
			resetModeSelection();
			ratio2By3Icon.setSelected(true);
			ratio2By3Label.setTextColor(0xFF2B4EFF);
			break;
		case 6:
			cropView.setCropMode(CropImageView.CropMode.CUSTOM);
			cropView.setCustomRatio(3, 2);
			resetModeSelection();
			ratio3By2Icon.setSelected(true);
			ratio3By2Label.setTextColor(0xFF2B4EFF);
			break;
		case 7:
			cropView.setCropMode(CropImageView.CropMode.RATIO_3_4);
			resetModeSelection();
			ratio3By4Icon.setSelected(true);
			ratio3By4Label.setTextColor(0xFF2B4EFF);
			break;
		case 8:
			cropView.setCropMode(CropImageView.CropMode.RATIO_4_3);
			resetModeSelection();
			ratio4By3Icon.setSelected(true);
			ratio4By3Label.setTextColor(0xFF2B4EFF);
			break;
		case 9:
			cropView.setCropMode(CropImageView.CropMode.RATIO_9_16);
			resetModeSelection();
			ratio9By16Icon.setSelected(true);
			ratio9By16Label.setTextColor(0xFF2B4EFF);
			break;
		case 10:
			cropView.setCropMode(CropImageView.CropMode.RATIO_16_9);
			resetModeSelection();
			ratio16By9Icon.setSelected(true);
			ratio16By9Label.setTextColor(0xFF2B4EFF);
			break;
		case 11:
			cropView.setCropMode(CropImageView.CropMode.FIT_IMAGE);
			resetModeSelection();
			originalIcon.setSelected(true);
			originalLabel.setTextColor(0xFF2B4EFF);
			break;
		default:
			break;
		}
	}

	/**
	 * Clears the selected state and sets the unselected label color on all nine ratio buttons.
	 * Mirror and rotate have no highlight, so they are left untouched.
	 */
	private void resetModeSelection() {
		customIcon.setSelected(false);
		squareIcon.setSelected(false);
		ratio2By3Icon.setSelected(false);
		ratio3By2Icon.setSelected(false);
		ratio3By4Icon.setSelected(false);
		ratio4By3Icon.setSelected(false);
		ratio9By16Icon.setSelected(false);
		ratio16By9Icon.setSelected(false);
		originalIcon.setSelected(false);
		customLabel.setTextColor(0xFF6F6F6F);
		squareLabel.setTextColor(0xFF6F6F6F);
		ratio2By3Label.setTextColor(0xFF6F6F6F);
		ratio3By2Label.setTextColor(0xFF6F6F6F);
		ratio3By4Label.setTextColor(0xFF6F6F6F);
		ratio4By3Label.setTextColor(0xFF6F6F6F);
		ratio9By16Label.setTextColor(0xFF6F6F6F);
		ratio16By9Label.setTextColor(0xFF6F6F6F);
		originalLabel.setTextColor(0xFF6F6F6F);
	}

	public final void saveBitmap(Bitmap bitmap) throws IOException {
		File f = new File(tempFilePath);
		// Deletes any file left from an earlier save, then writes the new JPEG at quality 100 in
		// its place.
		if (f.exists()) {
			f.delete();
		}

		FileOutputStream fos = new FileOutputStream(f);
		// Any IOException raised here or while flushing or closing goes to saveImage, which logs
		// it.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
		fos.flush();
		fos.close();
	}
}
