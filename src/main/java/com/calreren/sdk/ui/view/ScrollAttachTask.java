/*
 * Runnable that inserts a ContainerView into a parent, first nesting it in whichever scroll
 * wrappers the view has, and then restores a saved scroll position. With a horizontal scroller,
 * the view goes inside it, and that goes inside the vertical scroller if one exists. With only a
 * vertical scroller, a refresh view, if present, wraps that scroller instead. Inner wrappers get
 * wrapParams and the outermost one gets layoutParams when it is added to the parent. Restoring is
 * posted to each scroller, so it runs later from that scroller's message queue, after this
 * insertion.
 */
package com.calreren.sdk.ui.view;

import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.calreren.sdk.infra.CalrerenCore;

final class ScrollAttachTask implements Runnable {

  /**
   * The view being inserted. It is package-visible because the posted scroll tasks reach the
   * scrollers through it.
   */
  final ContainerView view;
  private ViewGroup parent;
  private int index;
  private FrameLayout.LayoutParams wrapParams;
  private ViewGroup.LayoutParams layoutParams;

  ScrollAttachTask(ContainerView view, ViewGroup parent, int index, FrameLayout.LayoutParams wrapParams,
    ViewGroup.LayoutParams layoutParams) {
    this.view = view;
    this.parent = parent;
    this.index = index;
    this.wrapParams = wrapParams;
    this.layoutParams = layoutParams;
  }

  @Override
  public final void run() {
    if (parent != null) {

      // An index outside the parent's current child range, such as -1 or one equal to the child
      // count, falls back to appending at the end.
      boolean validIndex = index >= 0 && index < parent.getChildCount();

      if (view.horizontalScroller != null) {

        view.horizontalScroller.addView(view, wrapParams);

        if (view.verticalScroller != null) {
          view.verticalScroller.addView(view.horizontalScroller, wrapParams);

          if (validIndex) {
            parent.addView(view.verticalScroller, index, layoutParams);
          } else {
            parent.addView(view.verticalScroller, layoutParams);
          }
        } else {
          if (validIndex) {
            parent.addView(view.horizontalScroller, index, layoutParams);
          } else {
            parent.addView(view.horizontalScroller, layoutParams);
          }
        }

      } else if (view.verticalScroller != null) {

        view.verticalScroller.addView(view, wrapParams);
        if (view.refreshView != null) {
          view.refreshView.addView(view.verticalScroller, wrapParams);
          if (validIndex) {
            parent.addView(view.refreshView, index, layoutParams);
          } else {
            parent.addView(view.refreshView, layoutParams);
          }
        } else {
          if (validIndex) {
            parent.addView(view.verticalScroller, index, layoutParams);
          } else {
            parent.addView(view.verticalScroller, layoutParams);
          }
        }
      } else if (validIndex) {
        parent.addView(view, index, layoutParams);
      } else {
        parent.addView(view, layoutParams);
      }

      // attempt to set initial scroll offset, if we have previous scroll offsets
      // stored for this view
      double[] scrollPos = CalrerenCore.getInstance().settings.getPosition(view.pageData.getSceneState(), view.pageData);
      if (scrollPos != null) {
        if (view.verticalScroller != null) {
          // Both scrollers receive the same pair: the vertical one and the horizontal one each
          // scroll to offsets[0], offsets[1].
          view.verticalScroller.post(new InnerScrollTask(this, scrollPos));
        }
        if (view.horizontalScroller != null) {
          view.horizontalScroller.post(new OuterScrollTask(this, scrollPos));
        }
      }
    }
  }

}
