/*
 * Runnable that scrolls the owner's horizontal scroller to a saved offset. It reads x from
 * offsets[0] and y from offsets[1], truncated to int.
 */
package com.calreren.sdk.ui.view;

final class OuterScrollTask implements Runnable {

  private ScrollAttachTask owner;
  private double[] offsets;

  OuterScrollTask(ScrollAttachTask owner, double[] offsets) {
    this.owner = owner;
    this.offsets = offsets;
  }

  @Override
  public final void run() {
    this.owner.view.horizontalScroller.scrollTo((int) this.offsets[0], (int) this.offsets[1]);
  }
}
