/*
 * Volley error listener for the GIF request in ZoomableImageView. It ignores every failure, so the
 * view stays as it was.
 */
package com.calreren.sdk.ui.view;

@SuppressWarnings("EmptyMethod")
final class BackgroundErrorListener implements com.android.volley.Response.ErrorListener {

  BackgroundErrorListener(ZoomableImageView zoomableImageView) {}

  @Override
  public final void onErrorResponse(com.android.volley.VolleyError error) {
  }

}
