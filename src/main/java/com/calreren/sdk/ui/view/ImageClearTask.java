/*
 * Runnable that clears a ZoomableImageView's drawable, background and bitmap, then destroys its
 * view binding and nulls it, so the view no longer holds its model.
 */
package com.calreren.sdk.ui.view;

final class ImageClearTask implements Runnable {

  private ZoomableImageView view;

  ImageClearTask(ZoomableImageView view) {
    this.view = view;
  }

  @SuppressWarnings("deprecation")
  @Override
  public final void run() {
    this.view.setImageDrawable(null);
    this.view.setBackground(null);
    this.view.setImageBitmap(null);
    if (this.view.attachment != null) {
      this.view.attachment.destroy();
      this.view.attachment = null;
    }
  }

}
