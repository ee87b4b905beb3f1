package com.calreren.sdk.ui.view;

/**
 * Load errors for bitmap requests are ignored, and the view stays as it was.
 */
@SuppressWarnings("EmptyMethod")
final class ImageErrorListener implements com.a.a.x {

  ImageErrorListener(ZoomableImageView view) {}

  @Override
  public final void a(com.a.a.ad error) {
  }

}
