/*
 * Runnable that reapplies a view's matrix at its current covering scale, passing one size as both
 * new and old so no resize shift occurs.
 */
package com.dorvivia.beard.man.view;

final class MatrixUpdater implements Runnable {
	
	final int width;
	final int height;
	final GridEditorImageView view;

	MatrixUpdater(final GridEditorImageView view, final int width, final int height) {
		this.view = view;
		this.width = width;
		this.height = height;
	}

	@Override
	public final void run() {
		this.view.updateMatrix(this.view.currentScale, this.width, this.height, this.width, this.height);
	}

}
