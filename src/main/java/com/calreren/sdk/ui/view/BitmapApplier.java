/*
 * Carries a loaded bitmap, its model and its size to the UI thread. There it either tiles the
 * bitmap as the view's background or sets it as the view's content, and it skips views that are
 * gone.
 */
package com.calreren.sdk.ui.view;

import android.graphics.Bitmap;

import com.calreren.sdk.scene.BackgroundImage;

/**
 * Puts a loaded bitmap on its image view and records the content size that zoom edge correction
 * reads; it must run on the UI thread.
 */
final class BitmapApplier implements Runnable {

  private ZoomableImageView view;
  private BackgroundImage model;
  private int width;
  private int height;
  private Bitmap bitmap;

  BitmapApplier(ZoomableImageView view, BackgroundImage model, int width, int height, Bitmap bitmap) {
    this.view = view;
    this.model = model;
    this.width = width;
    this.height = height;
    this.bitmap = bitmap;
  }


  @Override
  public final void run() {
    // A view released or detached while the bitmap was loading is left untouched, so a late load
    // does nothing.
    if (this.view.released || this.view.attachment == null || !this.view.attachment.isAttached()) {
      return;
    }
    // The size is recorded before either branch, so edge correction has it whether the bitmap is
    // tiled or shown as content.
    this.view.setContentSize(this.width, this.height);
    // Repeat modes 1 to 3 tile the bitmap as the background. Repeat mode 0 must not go through
    // applyBackground, which would load the image again, so it is shown as content like any bitmap
    // that was not tiled.
    if (this.model.getRepeatMode() == 0 || !this.view.applyBackground(this.bitmap)) {
      this.view.setImageBitmap(this.bitmap);
    }
  }

}
