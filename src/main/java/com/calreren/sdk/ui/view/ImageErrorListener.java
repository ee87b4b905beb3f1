/*
 * Volley error listener for bitmap requests. It ignores failures, so the view is left with no
 * loaded image.
 */
package com.calreren.sdk.ui.view;

@SuppressWarnings("EmptyMethod")
final class ImageErrorListener implements com.android.volley.Response.ErrorListener {

  ImageErrorListener(ZoomableImageView view) {}

  @Override
  public final void onErrorResponse(com.android.volley.VolleyError error) {
  }

}
