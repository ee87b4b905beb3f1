package com.calreren.sdk.ui.view;

/**
 * Load errors for GIF requests are ignored, and the view stays as it was.
 */
@SuppressWarnings("EmptyMethod")
final class BackgroundErrorListener implements com.a.a.x {

  BackgroundErrorListener(ZoomableImageView zoomableImageView) {}

  @Override
  public final void a(com.a.a.ad error) {
  }

}
