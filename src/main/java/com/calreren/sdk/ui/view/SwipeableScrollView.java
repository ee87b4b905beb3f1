/*
 * Horizontal scroll view that records its scroll offsets on a Component model and in the core
 * settings. It also watches touches to tell a horizontal drag apart from a tap. A drag starts once
 * a move is more horizontal than vertical and has gone past the system touch slop from the down
 * point. When a drag ends, the touch handler only has its alpha restored; a release without a drag
 * is forwarded to the handler. Every event still reaches the base class, so normal scrolling keeps
 * working.
 */
package com.calreren.sdk.ui.view;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.HorizontalScrollView;

import com.calreren.sdk.infra.CalrerenCore;
import com.calreren.sdk.scene.Component;

@SuppressWarnings("EmptyMethod")
public class SwipeableScrollView extends HorizontalScrollView implements ContentSource {

  private static final String TAG = SwipeableScrollView.class.getSimpleName();

  private int touchSlop;

  private boolean dragging;

  private Component model;
  boolean scrollable = true;
  TouchDispatcher touchHandler;

  public SwipeableScrollView(Context context, Component model) {
    super(context);

    setFillViewport(true);
    this.model = model;
    setTag(model.getName() + "hsv");
    // The touch slop is scaled for screen density; it sets the minimum horizontal travel before a
    // move counts as a drag.
    this.touchSlop = ViewConfiguration.get(this.getContext()).getScaledTouchSlop();
  }

  @Override
  public final ViewBinding getContent() {
    return null; // never has specific content
  }


  public final void disableScroll(boolean disableScroll) {
    scrollable = false;
  }

  /**
   * Dropping the model stops onScrollChanged from recording offsets. The touch handler is reset
   * before the reference is cleared.
   */
  public final void release() {
    this.model = null;

    if (this.touchHandler != null) {
      this.touchHandler.reset();
      this.touchHandler = null;
    }
  }

  /**
   * Returns the first direct child that is a ContainerView, or null when there is none.
   */
  public final ContainerView findContentLayout() {
    if (this.getChildCount() > 0) {
      int count = this.getChildCount();
      for (int x = 0; x < count; x++) {
        View child = this.getChildAt(x);
        if (child instanceof ContainerView) {
          return (ContainerView) child;
        }
      }
    }
    return null;
  }


  @Override
  protected void onScrollChanged(int left, int top, int oldLeft, int oldTop) {

    if (this.model != null) {
      this.model.setScrollX(left);
      this.model.setScrollY(top);

      // Offsets go to the settings only when the model has a scene state, because that state is
      // the key they are stored under.
      if (this.model.getSceneState() != null) {
        CalrerenCore.getInstance().settings.setPosition(this.model.getSceneState(), this.model, left, top);
      }
    }
  }


  @SuppressWarnings("deprecation")
  @Override
  public boolean onTouchEvent(MotionEvent ev) {

    final int action = MotionEventCompat.getActionMasked(ev);

    switch (action) {
    case MotionEvent.ACTION_CANCEL:
      this.dragging = false;
      break;
    case MotionEvent.ACTION_UP:
      if (this.dragging) {
        this.dragging = false;
        if (this.touchHandler != null) {
          this.touchHandler.restoreAlpha();
        }
      } else {
        if (this.touchHandler != null) {
          this.touchHandler.handleTouchEvent(ev);
        }
      }
      break;
    case MotionEvent.ACTION_MOVE: {
      float x = ev.getX();
      float y = ev.getY();
      float xDiff = Math.abs(x - this.lastX);
      float yDiff = Math.abs(y - this.lastY);
      float dragWidth = x - this.dragStartX;

      // Example: with a touch slop of 8, a move 10 px right and 3 px down from the down point
      // starts a drag. The start x is then moved to the current x.
      if (!this.dragging && xDiff > yDiff && Math.abs(dragWidth) > this.touchSlop) {
        this.dragging = true;
        this.dragStartX = x;
        dragWidth = 0;

      }
      dragWidth = Math.max(dragWidth, 0);

      this.lastX = x;
      this.lastY = y;
    }
    break;
    // The down event seeds lastX, lastY and dragStartX, which later move events measure against,
    // and is always forwarded to the handler.
    case MotionEvent.ACTION_DOWN: {
      this.lastX = ev.getX();
      this.lastY = ev.getY();
      this.dragStartX = this.lastX;
      if (this.touchHandler != null) {
        this.touchHandler.handleTouchEvent(ev);
      }
      break;
    }
    default:
      break;
    }
    return super.onTouchEvent(ev);
  }

  private float lastX;
  private float lastY;
  private float dragStartX;

}
