/*
 * Receives the spinner dialog's outcome: either a cancel or the chosen index.
 */
package com.calreren.sdk.ui.view;

public interface SpinnerDialogCallback
{
  public void onCancel();
  public void onSelect(int index);    
}
