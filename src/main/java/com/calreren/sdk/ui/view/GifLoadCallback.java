/*
 * Volley listener that turns downloaded GIF bytes into an animated GifDrawable and sets it on a
 * ZoomableImageView. It then writes the drawable's intrinsic width and height to the
 * BackgroundImage model and stores the same size in the core settings under the URL.
 */
package com.calreren.sdk.ui.view;

import java.io.IOException;

import com.calreren.sdk.infra.CalrerenCore;
import com.calreren.sdk.scene.BackgroundImage;

import pl.droidsonroids.gif.GifDrawable;

final class GifLoadCallback implements com.android.volley.Response.Listener<byte[]> {

  private ZoomableImageView view;
  private String url;

  GifLoadCallback(ZoomableImageView view, String url) {
    this.view = view;
    this.url = url;
  }

  @Override
  public final void onResponse(byte[] bytes) {
    if (bytes != null) {
      // Nothing is applied once the view is released or its binding is detached, because the model
      // cast below needs a live attachment.
      if (!this.view.released) {
        if (this.view.attachment != null && this.view.attachment.isAttached()) {
          try {
            @SuppressWarnings("resource")
            GifDrawable drawable = new GifDrawable(bytes);
            this.view.setImageDrawable(drawable);
            int intrinsicWidth = drawable.getIntrinsicWidth();
            int intrinsicHeight = drawable.getIntrinsicHeight();
            ((BackgroundImage) this.view.attachment.model).setWidth(intrinsicWidth);
            ((BackgroundImage) this.view.attachment.model).setHeight(intrinsicHeight);
            // Bytes that cannot be decoded throw IOException; the catch below swallows it, so a
            // bad GIF leaves the view unchanged.
            CalrerenCore.getInstance().settings.setSize(this.url, intrinsicWidth, intrinsicHeight);
          } catch (IOException e) {
            // ignore
          }
        }
      }
    }
  }

}
