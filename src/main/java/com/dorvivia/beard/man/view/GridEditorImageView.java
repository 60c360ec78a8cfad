/*
 * An ImageView that shows only GridDrawable images and places them through an image matrix built
 * from the view size, the bitmap's intrinsic size and a zoom scale. onSizeChanged works out a
 * scale that makes the image cover the view and the margins that follow from it, then calls
 * updateMatrix to apply them. updateMatrix also replays a snapshot taken by rememberPivot or
 * restoreState, and carries out the one-shot fit and center requests. saveState and restoreState
 * move the recorded matrix actions, scale, flip flag and view size through a Bundle. Drawing
 * paints a rounded clip shape into a layer and composites the image onto it with SRC_IN.
 */
package com.dorvivia.beard.man.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Xfermode;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.dorvivia.developer.EditorBaseActivity;
import com.dorvivia.developer.GridDrawable;
import com.dorvivia.developer.MatrixState;

public class GridEditorImageView extends ImageView {

	/**
	 * Corner radius handed to CornerPathEffect when the clip shape is painted in drawWithClip.
	 */
	protected int cornerRadius = 0;
	/**
	 * Set to the full view bounds in onSizeChanged; it bounds the saved layer and is the mask
	 * shape whenever clipPath is null.
	 */
	protected RectF clipRect = new RectF();
	/**
	 * Mask shape set by setPath; when null, drawWithClip falls back to clipRect.
	 */
	protected Path clipPath = null;

	/**
	 * The cast depends on the setters below, which let only a GridDrawable or null reach the
	 * superclass.
	 */
	@Override
	public GridDrawable getDrawable() {
		return (GridDrawable) super.getDrawable();
	}

	/**
	 * Nine-slot scratch array for Matrix.getValues, reused to read translation and scale; it is
	 * allocated in initView.
	 */
	protected float[] matrixValues;
	protected EditorBaseActivity activity;

	/**
	 * Edge flags that updateMatrix sets when a resize pushes the image against a side, and reads
	 * on later resizes to pick the direction of the correcting shift.
	 */
	private boolean edgeTop;
	private boolean edgeBottom;
	private boolean edgeLeft;
	private boolean edgeRight;

	/**
	 * Receives the matrix rebuilt from saved actions; at the end of updateMatrix it replaces
	 * matrix whenever savedScale is non-zero.
	 */
	private MatrixState tempMatrix = new MatrixState();
	/**
	 * Zero means nothing is waiting to be restored; rememberPivot or restoreState set it, and
	 * updateMatrix sets it back to 0 after applying it.
	 */
	private float savedScale = 0.0f;
	private float pivotX, pivotY;
	private boolean flipFlag = false;
	/**
	 * True when the intrinsic size was already known on entry to onSizeChanged; it gates the
	 * pendingFit step.
	 */
	private boolean hasSize = false;
	/**
	 * Half of the view size minus the scaled image size on each axis, so it is negative on any
	 * axis where the covering image overflows the view.
	 */
	private float marginX;
	private float marginY;
	/**
	 * Limits on how far the matrix translation may go negative before updateMatrix clamps it.
	 */
	private float boundX;
	private float boundY;
	/**
	 * When true, the snapshot replay in updateMatrix leaves the rebuilt translation unclamped.
	 */
	private boolean restoringScale = false;
	/**
	 * Accumulated size deltas while zoomed in; each growth of the view lowers them by that growth.
	 */
	private float offsetX;
	private float offsetY;

	/**
	 * The matrix handed to setImageMatrix; its actions list is what saveState writes out.
	 */
	private MatrixState matrix = new MatrixState();

	/**
	 * One-shot flags set by requestFit and cleared by updateMatrix once both the view and the
	 * scaled image have a non-zero size.
	 */
	private boolean pendingCenter;
	private boolean pendingFit;
	/**
	 * updateMatrix takes its zoomed branch only while scale is above this; onSizeChanged also uses
	 * it as the scale for a view tagged 3.
	 */
	private float baseScale = 1f;
	/**
	 * Snapshot filled by rememberPivot and consumed, then cleared, by the next updateMatrix.
	 */
	private Bundle savedState = new Bundle();
	private float scale = 1f;
	/**
	 * Makes the next updateMatrix reset matrix and replay savedState.
	 */
	private boolean needsMatrixUpdate = false;

	/**
	 * Last size seen by onSizeChanged; the bitmap setters pass it back in to recompute scale and
	 * margins without a real resize.
	 */
	int viewHeight;
	int viewWidth;

	/**
	 * Bitmap size of the current image, or 0 when there is none.
	 */
	int intrinsicWidth;
	int intrinsicHeight;
	/**
	 * Intrinsic size times the covering scale, truncated to int.
	 */
	private int scaledHeight;
	private int scaledWidth;

	/**
	 * The context must be an EditorBaseActivity or the cast throws; MATRIX scale type is what
	 * makes setImageMatrix take effect.
	 */
	private void initView(Context context) {
		this.activity = (EditorBaseActivity) context;
		this.setFocusable(true);
		this.setClickable(true);

		this.matrixValues = new float[9];
		this.setScaleType(ScaleType.MATRIX);
	}

	public GridEditorImageView(Context context) {
		super(context);

		initView(context);
	}

	public GridEditorImageView(Context context, AttributeSet attrs) {
		super(context, attrs);

		initView(context);
	}

	public GridEditorImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		initView(context);
	}

	/**
	 * Snapshots the current matrix actions and scale so the next updateMatrix rebuilds them; the
	 * pivot is passed to MatrixState.restoreFrom in the same argument slots where restoreState
	 * passes size ratios.
	 */
	private void rememberPivot(float pivotX, float pivotY) {
		this.needsMatrixUpdate = true;
		// Clearing first keeps index keys from an earlier snapshot with more actions from being
		// replayed.
		this.savedState.clear();
		this.saveState(this.savedState);

		this.savedScale = this.scale;
		this.pivotX = pivotX;
		this.pivotY = pivotY;

		this.invalidate();
	}

	/**
	 * Moves the matrix so that the mapped drawable size is centered in the view,
	 * limited to the free margins.
	 */
	private void centerDrawableIn(Matrix matrix, GridDrawable drawable) {
		if (drawable != null) {
			float width = drawable.width;
			float height = drawable.height;
			if ((width > 0) && (height > 0)) {
				float mapped[] = new float[2];
				mapped[0] = 0f;
				mapped[1] = 0f;

				float intrinsic[] = new float[2];
				intrinsic[0] = width;
				intrinsic[1] = height;
				// Maps the drawable's far corner through the matrix, giving its current extent in
				// view coordinates.
				matrix.mapPoints(intrinsic);

				// Only an axis whose image overflows the view gets a centering shift; the others
				// stay at 0.
				if (this.marginX < 0) {
					mapped[0] = (((float) this.getWidth()) / 2f) - intrinsic[0];
				}

				if (this.marginY < 0) {
					mapped[1] = (((float) this.getHeight()) / 2f) - intrinsic[1];
				}

				// The shift is limited to the margin either way; e.g. view width 400, mapped
				// corner 600 and marginX -100 give 200 - 600 = -400, clamped to -100.
				float tX = Math.abs(this.marginX);
				if (Math.abs(mapped[0]) > tX) {
					if (mapped[0] <= 0) {
						mapped[0] = -tX;
					} else {
						mapped[0] = tX;
					}
				}

				float tY = Math.abs(this.marginY);
				if (Math.abs(mapped[1]) > tY) {
					if (mapped[1] <= 0) {
						mapped[1] = -tY;
					} else {
						mapped[1] = tY;
					}
				}

				matrix.postTranslate(mapped[0], mapped[1]);
			}
		}
	}

	public EditorBaseActivity getActivity() {
		return this.activity;
	}

	public boolean getFlipFlag() {
		return this.flipFlag;
	}

	public void setFlipFlag(boolean flipFlag) {
		this.flipFlag = flipFlag;
	}

	/**
	 * Rebuilds the image matrix after a size change, keeping the image within the view bounds.
	 */
	final void updateMatrix(final float scale, final int width, final int height, final int prevWidth, final int prevHeight) {
		GridDrawable d = null;

		// The replay runs once after rememberPivot or requestReset, rebuilding tempMatrix at the
		// covering scale from the snapshot.
		if (this.needsMatrixUpdate) {
			this.matrix.reset();
			this.needsMatrixUpdate = false;

			if (!this.savedState.isEmpty()) {
				this.tempMatrix.reset();
				this.tempMatrix.setScale(this.currentScale, this.currentScale);
				MatrixState.restoreFrom(this.tempMatrix, this.savedState, this.pivotX, this.pivotY);
				this.savedState.clear();

				// Clamps the rebuilt translation into [-bound, 0]: a left of 30 moves by -30, and
				// a left of -500 with boundX 480 moves by +20 to -480.
				if (!this.restoringScale) {
					this.tempMatrix.getValues(this.matrixValues);
					float l = this.matrixValues[Matrix.MTRANS_X];
					float t = this.matrixValues[Matrix.MTRANS_Y];
					float moveX = 0;
					float moveY = 0;

					if (l <= 0) {
						if (l < -this.boundX) {
							moveX = -(l + this.boundX);
						}
					} else {
						moveX = -l;
					}

					if (t <= 0) {
						if (t < -this.boundY) {
							moveY = -(t + this.boundY);
						}
					} else {
						moveY = -t;
					}

					if ((moveX != 0) || (moveY != 0)) {
						this.tempMatrix.postTranslate(moveX, moveY);
					}
				}
			}
		}

		// Reads the translation and scale before setScale below overwrites them.
		this.matrix.getValues(this.matrixValues);
		float left = this.matrixValues[Matrix.MTRANS_X];
		float top = this.matrixValues[Matrix.MTRANS_Y];
		float s = this.matrixValues[Matrix.MSCALE_X];

		// Zoomed-in branch: keeps the current scale s and, where an edge cannot be held, drops
		// back to baseScale by scaling with scale / s, e.g. a covering scale of 0.5 over s 1.5
		// scales by 1/3.
		if (this.scale > this.baseScale) {

			this.matrix.setScale(s, s);
			this.offsetX = this.offsetX - (width - prevWidth);
			this.offsetY = this.offsetY - (height - prevHeight);
			float scaleFactor = scale / s;

			if (left < 0) {
				this.matrix.postTranslate(left, 0);

				if ((width > 0) && (left < -this.offsetX)) {
					this.matrix.postTranslate(width - prevWidth, 0);
				}

				this.edgeLeft = false;

			} else if (this.offsetX < 0) {
				this.scale = this.baseScale;
				this.matrix.postScale(scaleFactor, scaleFactor);
				this.edgeLeft = true;

			} else {
				if ((this.edgeLeft) && (this.offsetX > 0)) {
					this.scale = this.baseScale;
					this.matrix.postScale(scaleFactor, scaleFactor);
					this.edgeBottom = true;
				}
				this.boundX = this.offsetX;
				this.boundY = this.offsetY;
			}

			if (top < 0) {
				this.matrix.postTranslate(0, top);
				this.matrix.postScale(scaleFactor, scaleFactor);
				this.edgeRight = true;
			} else if (this.offsetY < 0) {
				this.scale = this.baseScale;
				this.matrix.postScale(scaleFactor, scaleFactor);
				this.edgeRight = true;
			} else if ((this.edgeRight) && (this.offsetY > 0)) {
				this.scale = this.baseScale;
				this.matrix.postScale(scaleFactor, scaleFactor);
				this.edgeTop = true;
			} else {
				this.boundX = this.offsetX;
				this.boundY = this.offsetY;
			}

		} else {
			// Covering branch: the bounds become the total free space negated, then the earlier
			// translation is put back and shifted by the size change according to the edge flags.
			this.matrix.setScale(scale, scale);
			this.boundX = -(this.marginX * 2f);
			this.boundY = -(this.marginY * 2f);

			// Positive when the view grew on that axis.
			int diffWidth = width - prevWidth;
			int diffHeight = height - prevHeight;

			if (left < 0) {
				this.matrix.postTranslate(left, 0);

				if ((diffWidth != 0) && (diffHeight == 0)) {
					if (this.edgeTop) {
						this.matrix.postTranslate(-diffWidth, 0);
					} else if (left < -this.boundX) {
						this.matrix.postTranslate(diffWidth, 0);
					}
				} else if ((diffWidth == 0) && (diffHeight < 0)) {
					if (this.edgeTop) {
						this.matrix.postTranslate(-diffHeight, 0);
					}
				} else if ((diffWidth == 0) && (diffHeight > 0)) {
					if (this.edgeTop) {
						this.matrix.postTranslate(-diffHeight, 0);
					} else {
						this.matrix.postTranslate(-diffHeight + 5, 0);
					}
				}

			} else {
				this.edgeTop = false;
			}

			if (top < 0) {
				this.matrix.postTranslate(0, top);

				if ((diffWidth == 0) && (diffHeight != 0)) {
					if (this.edgeBottom) {
						this.matrix.postTranslate(0, -diffHeight);
					} else if (top < -this.boundY) {
						this.matrix.postTranslate(0, diffHeight);
					}
				} else if ((diffWidth > 0) && (diffHeight == 0)) {
					if (this.edgeBottom) {
						this.matrix.postTranslate(0, -diffWidth);
					}
				} else if ((diffWidth < 0) && (diffHeight == 0)) {
					if (this.edgeBottom) {
						this.matrix.postTranslate(0, -diffWidth);
					} else {
						this.matrix.postTranslate(0, -diffWidth);
					}
				}

			} else {
				this.edgeBottom = false;
			}

		}

		// With a zero-sized view or image the fit and center flags stay set for a later call.
		if ((width != 0) && (height != 0)) {
			if ((this.pendingFit) && (this.hasSize) && (this.scaledWidth > 0) && (this.scaledHeight > 0)) {
				this.matrix.getValues(this.matrixValues);
				float x = this.matrixValues[Matrix.MTRANS_X];
				float y = this.matrixValues[Matrix.MTRANS_Y];

				// A matrix with no translation is first moved by the margins, and the steps below
				// then remove any positive component.
				if ((x == 0) && (y == 0)) {
					this.matrix.postTranslate(this.marginX, this.marginY);
				}

				this.matrix.getValues(this.matrixValues);
				x = this.matrixValues[Matrix.MTRANS_X];
				y = this.matrixValues[Matrix.MTRANS_Y];

				// postTranslate moves in view space, so a positive offset is brought back to 0.
				if (x > 0) {
					this.matrix.postTranslate(-x, 0);
				}

				if (y > 0) {
					this.matrix.postTranslate(0, -y);
				}

				this.pendingFit = false;
			}

			// Centering does not depend on hasSize, unlike the fit step above.
			if ((this.pendingCenter) && (this.scaledWidth > 0) && (this.scaledHeight > 0)) {
				this.pendingCenter = false;

				d = this.getDrawable();
				if (d != null) {
					centerDrawableIn(this.matrix, d);
				}
			}
		}

		// A non-zero savedScale is restored once and tempMatrix replaces everything computed
		// above, e.g. viewWidth 400, scale 2 and marginX -20 give boundX 800 - 400 + 80 = 480.
		if (this.savedScale != 0) {
			this.scale = this.savedScale;
			this.boundX = (this.viewWidth * this.scale) - this.viewWidth - (this.marginX * 2 * this.scale);
			this.boundY = (this.viewHeight * this.scale) - this.viewHeight - (this.marginY * 2 * this.scale);
			this.matrix.set(this.tempMatrix);
			this.savedScale = 0;
		}

		this.matrix.getValues(this.matrixValues);
		this.setImageMatrix(this.matrix);
	}

	/**
	 * Rebuilds the drawable from its own bitmap without centering.
	 */
	private void reloadPixels() {
		this.refreshPixels(false, false);
	}

	/**
	 * Does nothing without a drawable holding a bitmap; the current drawable is passed as init for
	 * the new GridDrawable, and with updateNow false its pixels are first read into a width *
	 * height array.
	 */
	public final void refreshPixels(boolean updateNow, boolean centerOnReset) {
		GridDrawable gDrawable = this.getDrawable();

		if ((gDrawable != null) && (gDrawable.bitmap != null)) {
			if (updateNow) {
				this.applyBitmap(gDrawable.bitmap, gDrawable, centerOnReset);
			} else {
				int width = gDrawable.bitmap.getWidth();
				int height = gDrawable.bitmap.getHeight();
				int[] pixels = new int[width * height];
				gDrawable.bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

				this.applyBitmap(gDrawable.bitmap, gDrawable, centerOnReset);
			}
		}
	}

	/**
	 * Draws the drawable masked by the clip path (or the view bounds) with rounded corners.
	 */
	@SuppressLint("WrongCall")
	private void drawWithClip(Canvas canvas) {

		GridDrawable drawable = this.getDrawable();

		if (drawable != null) {
			Paint p = drawable.getPaint();
			// Draw the clip mask into a new layer
			int sc = canvas.saveLayer(this.clipRect, null, Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG | Canvas.FULL_COLOR_LAYER_SAVE_FLAG
																													| Canvas.CLIP_TO_LAYER_SAVE_FLAG);
			// The layer starts fully transparent, so only the mask shape is opaque for SRC_IN.
			canvas.drawARGB(0, 0, 0, 0);

			p.setAntiAlias(true);
			p.setColor(Color.WHITE);

			// The paint belongs to the drawable, so its path effect is restored before the image
			// is drawn.
			PathEffect effect = p.getPathEffect();
			CornerPathEffect corner = new CornerPathEffect(this.cornerRadius);
			p.setPathEffect(corner);

			if (this.clipPath != null) {
				canvas.drawPath(this.clipPath, p);
			} else {
				Path path = new Path();

				path.moveTo(this.clipRect.left, this.clipRect.top);
				path.lineTo(this.clipRect.right, this.clipRect.top);
				path.lineTo(this.clipRect.right, this.clipRect.bottom);
				path.lineTo(this.clipRect.left, this.clipRect.bottom);
				path.close();
				canvas.drawPath(path, p);
			}

			p.setPathEffect(effect);

			// Draw actual bitmap back on top
			Xfermode predraw = p.getXfermode();
			// The mode is set on the drawable's own paint from getPaint and put back after
			// super.onDraw, which keeps image pixels only where the mask was painted.
			p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			super.onDraw(canvas);
			p.setXfermode(predraw);

			// Composites the layer back and pops every save made since saveLayer.
			canvas.restoreToCount(sc);
		} else {
			// Without a drawable there is nothing to mask.
			super.onDraw(canvas);
		}

	}

	@Override
	protected void onDraw(Canvas canvas) {
		this.drawWithClip(canvas);
	}

	/**
	 * Writes the recorded matrix operations, scale, flip flag and view size into the bundle.
	 */
	public final void saveState(Bundle bundle) {
		// One int and one float array per action, keyed by index, so restoreFrom can replay them
		// in order.
		for (int i = 0; i < this.matrix.actions.size(); i++) {
			MatrixState.Action action = this.matrix.actions.get(i);
			bundle.putInt("SAVE_MATRIX_ACTIONS0_" + i, action.type);
			bundle.putFloatArray("SAVE_MATRIX_PARAMETERS0_" + i, action.params);
		}
		bundle.putFloat("SAVE_SCALE0", this.scale);
		bundle.putBoolean("FLIP_KEY0", this.flipFlag);
		// The current size lets restoreState rescale the actions for a different view size.
		bundle.putInt("PREV_WIDTH_KEY0", this.getWidth());
		bundle.putInt("PREV_HEIGHT_KEY0", this.getHeight());
	}

	@SuppressWarnings("cast")
	public final void restoreState(Bundle savedInstanceState) {

		// Forces the next updateMatrix to reset the matrix and apply fit and center.
		this.requestReset();
		this.setScaleType(ScaleType.MATRIX);
		this.setVisibility(View.VISIBLE);

		this.tempMatrix.reset();
		this.tempMatrix.setScale(this.currentScale, this.currentScale);
		int currWidth = this.getWidth();
		int currHeight = this.getHeight();
		int prevWidth = savedInstanceState.getInt("PREV_WIDTH_KEY0", currWidth);
		int prevHeight = savedInstanceState.getInt("PREV_HEIGHT_KEY0", currHeight);
		// Ratio of current to saved size, e.g. saved width 400 and current width 800 give scaleX
		// 2.
		float scaleX = (float) currWidth / (float) prevWidth;
		float scaleY = (float) currHeight / (float) prevHeight;
		MatrixState.restoreFrom(this.tempMatrix, savedInstanceState, scaleX, scaleY);
		this.savedScale = savedInstanceState.getFloat("SAVE_SCALE0", this.scale);

		// A restored scale other than 1 keeps the replayed translation unclamped.
		if (this.savedScale != 1f) {
			this.restoringScale = true;
		}

		this.flipFlag = savedInstanceState.getBoolean("FLIP_KEY0", false);

		// Equal old and new sizes mean no resize shift; since savedScale is non-zero, tempMatrix
		// ends up as the applied matrix.
		this.updateMatrix(this.currentScale, currWidth, currHeight, currWidth, currHeight);
		if (this.getDrawable() != null) {
			this.refreshPixels(true, this.activity.centerOnReset);
		}

		// The redraw is posted to the UI thread through the activity.
		this.activity.runOnUiThread(new Runnable() {
			@Override
			public final void run() {
				GridEditorImageView.this.invalidate();
			}
		});

	}

	/**
	 * Also clears restoringScale, so a later replay clamps its translation again.
	 */
	public final void requestReset() {
		this.needsMatrixUpdate = true;
		this.requestFit();
		this.restoringScale = false;
	}

	public final void requestFit() {
		this.pendingFit = true;
		this.pendingCenter = true;
	}

	/**
	 * Covering scale last computed by onSizeChanged; MatrixUpdater passes it back into
	 * updateMatrix.
	 */
	float currentScale = 1f;

	@Override
	protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
		super.onSizeChanged(width, height, oldWidth, oldHeight);

		this.clipRect.set(0, 0, width, height);
		this.viewWidth = width;
		this.viewHeight = height;

		// The size is read from the drawable only while both values are 0; hasSize records whether
		// it was already known.
		if ((this.intrinsicWidth == 0) && (this.intrinsicHeight == 0)) {
			Drawable d = this.getDrawable();

			if (d != null) {
				this.intrinsicWidth = d.getIntrinsicWidth();
				this.intrinsicHeight = d.getIntrinsicHeight();
			}

			this.hasSize = false;
		} else {
			this.hasSize = true;
		}

		float nextScale = 1;
		if (this.intrinsicWidth * this.viewHeight <= this.viewWidth * this.intrinsicHeight) {
			nextScale = ((float) this.viewWidth) / (this.intrinsicWidth);
		} else {
			nextScale = ((float) this.viewHeight) / (this.intrinsicHeight);
		}

		// A non-null tag must be an Integer for this cast.
		if ((this.getTag() != null) && (3 == ((Integer) this.getTag()).intValue()))
			nextScale = this.baseScale;

		this.scaledWidth = (int) (this.intrinsicWidth * nextScale);
		this.scaledHeight = (int) (this.intrinsicHeight * nextScale);
		this.marginY = (float) (this.viewHeight - this.scaledHeight);
		this.marginX = (float) (this.viewWidth - this.scaledWidth);
		// The bounds use the full margins before they are halved, e.g. view width 400, scale 1 and
		// a full marginX of -400 give boundX 400.
		this.boundX = (this.viewWidth * (this.scale - 1)) - (this.marginX * this.scale);
		this.boundY = (this.viewHeight * (this.scale - 1)) - (this.marginY * this.scale);
		this.marginY = this.marginY / 2;
		this.marginX = this.marginX / 2;
		this.currentScale = nextScale;

		this.updateMatrix(this.currentScale, width, height, oldWidth, oldHeight);
	}

	public synchronized void setCornerRadius(int cornerRadius) {
		// Invalidating redraws the mask with the new radius.
		this.cornerRadius = cornerRadius;
		this.invalidate();
	}

	@Override
	public void setImageBitmap(Bitmap bitmap) {

		String tag = null;

		if (bitmap != null) {
			if ((super.getDrawable() != null) && (super.getDrawable() instanceof GridDrawable) && (((GridDrawable) super.getDrawable()).tag != null)) {
				tag = (String) ((GridDrawable) super.getDrawable()).tag;
			}

			super.setImageDrawable(new GridDrawable(this.getResources(), bitmap));

			if (!TextUtils.isEmpty(tag)) {
				((GridDrawable) super.getDrawable()).tag = tag;
			}

			this.intrinsicWidth = bitmap.getWidth();
			this.intrinsicHeight = bitmap.getHeight();
			this.onSizeChanged(this.viewWidth, this.viewHeight, this.viewWidth, this.viewHeight);
		} else {
			super.setImageDrawable(null);
			this.intrinsicWidth = 0;
			this.intrinsicHeight = 0;
		}
	}

	@Override
	public void setImageDrawable(Drawable d) {
		if ((d != null) && !(d instanceof GridDrawable)) {
			throw new UnsupportedOperationException();
		}

		super.setImageDrawable(d);
	}

	@Override
	public void setImageResource(int resId) {
		if (resId > 0) {
			throw new UnsupportedOperationException();
		}

		super.setImageResource(0);
	}

	@Override
	public void setImageURI(Uri uri) {
		if (uri != null) {
			throw new UnsupportedOperationException();
		}

		super.setImageURI(null);
	}

	/**
	 * Like setImageBitmap, but builds the drawable from init with a true flag and carries no tag
	 * over.
	 */
	public final void setBitmap(Bitmap bitmap, GridDrawable init) {
		if (bitmap != null) {
			super.setImageDrawable(new GridDrawable(this.getResources(), bitmap, init, true));

			this.intrinsicWidth = bitmap.getWidth();
			this.intrinsicHeight = bitmap.getHeight();
			this.onSizeChanged(this.viewWidth, this.viewHeight, this.viewWidth, this.viewHeight);
		} else {
			super.setImageDrawable(null);
			this.intrinsicWidth = 0;
			this.intrinsicHeight = 0;
		}
	}

	/**
	 * With centerOnReset, the swap is posted to the UI thread and skips onSizeChanged, so matrix
	 * and margins stay as they were; otherwise the swap happens now and onSizeChanged reruns.
	 */
	private void updateBitmap(final Bitmap bitmap, final GridDrawable init, final boolean centerOnReset) {
		if (centerOnReset) {
			if (bitmap != null) {
				// the posted update keeps the current matrix
				final boolean resize = false;
				Runnable runnable = new Runnable() {

					@Override
					public void run() {
						String tag = null;

						if ((GridEditorImageView.this.getDrawable() != null) && (GridEditorImageView.this.getDrawable().tag != null))
							tag = (String) GridEditorImageView.this.getDrawable().tag;

						GridEditorImageView.this.setImageDrawable(new GridDrawable(GridEditorImageView.this.getResources(), bitmap, init, false));

						if (!TextUtils.isEmpty(tag)) {
							GridEditorImageView.this.getDrawable().tag = tag;
						}

						GridEditorImageView.this.intrinsicWidth = bitmap.getWidth();
						GridEditorImageView.this.intrinsicHeight = bitmap.getHeight();

						if (resize) {
							GridEditorImageView.this.onSizeChanged(GridEditorImageView.this.viewWidth, GridEditorImageView.this.viewHeight, GridEditorImageView.this.viewWidth, GridEditorImageView.this.viewHeight);
						}
					}
				};

				this.activity.runOnUiThread(runnable);
			} else {
				this.setImageDrawable(null);
				this.intrinsicWidth = 0;
				this.intrinsicHeight = 0;
			}
		} else {
			if (bitmap == null) {
				this.setImageDrawable(null);
				this.intrinsicWidth = 0;
				this.intrinsicHeight = 0;
			} else {
				GridDrawable gdrawable = new GridDrawable(this.getResources(), bitmap, init, false);

				this.setImageDrawable(gdrawable);

				this.intrinsicWidth = bitmap.getWidth();
				this.intrinsicHeight = bitmap.getHeight();

				this.onSizeChanged(this.viewWidth, this.viewHeight, this.viewWidth, this.viewHeight);
			}
		}
	}

	/**
	 * No invalidate here; the path is used on the next draw.
	 */
	public void setPath(Path path) {
		this.clipPath = path;
	}

	/**
	 * Called by refreshPixels; the posted branch keeps the drawable's tag and leaves the matrix
	 * alone, while the direct branch reruns onSizeChanged.
	 */
	private void applyBitmap(final Bitmap bitmap, final GridDrawable init, final boolean centerOnReset) {

		if (centerOnReset) {
			if (bitmap != null) {
				// the posted update keeps the current matrix
				final boolean resize = false;
				Runnable runnable = new Runnable() {

					@Override
					public void run() {
						String tag = null;

						if ((GridEditorImageView.this.getDrawable() != null) && (GridEditorImageView.this.getDrawable().tag != null))
							tag = (String) GridEditorImageView.this.getDrawable().tag;

						GridEditorImageView.this.setImageDrawable(new GridDrawable(GridEditorImageView.this.getResources(), bitmap, init, false));

						if (!TextUtils.isEmpty(tag)) {
							GridEditorImageView.this.getDrawable().tag = tag;
						}

						GridEditorImageView.this.intrinsicWidth = bitmap.getWidth();
						GridEditorImageView.this.intrinsicHeight = bitmap.getHeight();

						if (resize) {
							GridEditorImageView.this.onSizeChanged(GridEditorImageView.this.viewWidth, GridEditorImageView.this.viewHeight, GridEditorImageView.this.viewWidth, GridEditorImageView.this.viewHeight);
						}
					}
				};

				this.activity.runOnUiThread(runnable);
			} else {
				this.setImageDrawable(null);
				this.intrinsicWidth = 0;
				this.intrinsicHeight = 0;
			}
		} else {
			if (bitmap == null) {
				this.setImageDrawable(null);
				this.intrinsicWidth = 0;
				this.intrinsicHeight = 0;
			} else {
				GridDrawable drawable = new GridDrawable(this.getResources(), bitmap, init, false);

				this.setImageDrawable(drawable);

				this.intrinsicWidth = bitmap.getWidth();
				this.intrinsicHeight = bitmap.getHeight();

				this.onSizeChanged(this.viewWidth, this.viewHeight, this.viewWidth, this.viewHeight);
			}
		}
	}

}
