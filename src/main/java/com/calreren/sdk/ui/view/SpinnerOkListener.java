/*
 * Click listener for the spinner dialog's OK button that reports the selected position and then
 * closes the dialog.
 */
package com.calreren.sdk.ui.view;

import android.view.View;
import android.widget.Spinner;

final class SpinnerOkListener implements View.OnClickListener
{
  private SpinnerDialog dialog;
  private Spinner spinner;
  
  SpinnerOkListener(SpinnerDialog dialog, Spinner spinner)
  {
    this.dialog = dialog;
    this.spinner = spinner;
  }

  @Override
  public final void onClick(final View v)
  {
    // The position is a zero-based index into the dialog's items; a spinner with nothing selected
    // reports -1.
    this.dialog.callback.onSelect(spinner.getSelectedItemPosition());
    this.dialog.dismiss();
  }
}
