/*
 * Click listener for the spinner dialog's cancel button that reports cancellation and then closes
 * the dialog.
 */
package com.calreren.sdk.ui.view;

import android.view.View;

final class SpinnerCancelListener implements View.OnClickListener
{
  private SpinnerDialog dialog;
  
  SpinnerCancelListener(SpinnerDialog dialog)
  {
    this.dialog = dialog;
  }

  @Override
  public final void onClick(final View v)
  {
    // The callback runs before dismiss, while the dialog is still showing.
    this.dialog.callback.onCancel();
    this.dialog.dismiss();
  }
}
