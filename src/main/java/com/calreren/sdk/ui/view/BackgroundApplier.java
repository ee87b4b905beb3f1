/*
 * Runnable that installs a RoundedGradientView's latest gradient drawable as its background and
 * then redraws the view.
 */
package com.calreren.sdk.ui.view;

final class BackgroundApplier implements Runnable {

  private RoundedGradientView view;

  BackgroundApplier(RoundedGradientView view) {
    this.view = view;
  }


  @Override
  public final void run() {
    this.view.setBackground(this.view.background);
    this.view.invalidate();
  }

}
