/*
 * Runnable that scrolls the owner's vertical scroller to a saved offset. It reads x from
 * offsets[0] and y from offsets[1], truncated to int.
 */
package com.calreren.sdk.ui.view;

final class InnerScrollTask implements Runnable {

  private ScrollAttachTask owner;
  private double[] offsets;
  InnerScrollTask(ScrollAttachTask owner, double[] offsets) {
    this.owner = owner;
    this.offsets = offsets;
  }

  @Override
  public final void run() {
    owner.view.verticalScroller.scrollTo((int) this.offsets[0], (int) this.offsets[1]);
  }

}
