/*
 * Volley listener that takes a decoded bitmap for one URL and passes it to
 * ZoomableImageView.onBitmapLoaded, together with whether that URL's size was already stored.
 */
package com.calreren.sdk.ui.view;

import android.graphics.Bitmap;

final class BitmapLoadCallback implements com.android.volley.Response.Listener {

  private ZoomableImageView view;
  private String url;
  private boolean cached;

  BitmapLoadCallback(ZoomableImageView view, String url, boolean cached) {
    this.view = view;
    this.url = url;
    this.cached = cached;
  }

  @Override
  public final void onResponse(Object r) {
    Bitmap b = (Bitmap) r;
    // A null or recycled bitmap cannot be drawn, so it is dropped without calling the view.
    if (b != null && !b.isRecycled()) {
      this.view.onBitmapLoaded(this.url, b, this.cached);
    }
  }

}
