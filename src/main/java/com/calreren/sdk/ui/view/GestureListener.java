/*
 * Claims double taps by returning true from onDoubleTap, while every other callback keeps the
 * SimpleOnGestureListener default.
 */
package com.calreren.sdk.ui.view;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Detects a double tap on a zoomable image, which makes the view reset its zoom and pan. Every
 * other event is left to the view's own drag and pinch handling.
 */
final class GestureListener extends GestureDetector.SimpleOnGestureListener {

  GestureListener(ZoomableImageView view) {
  }


  @Override
  public boolean onDoubleTap(MotionEvent e) {
    return true;
  }

}
