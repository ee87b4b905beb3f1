package com.calreren.sdk.ui.activity;

import android.content.DialogInterface;

/**
 * Close only dismisses the dialog; the action is dropped.
 */
final class CloseClickListener implements DialogInterface.OnClickListener
{
  /**
   * Constructor
   * 
   * @param r
   */
  CloseClickListener(ShowViewDialogRunnable r)
  {
  }
  
  /**
   * Method called on click if this interface is the listener.
   * 
   * @param dialog for DialogInterface.OnClickListener
   * @param which for DialogInterface.OnClickListener
   */
  public final void onClick(DialogInterface dialog, int which)
  {
    // Do Nothing
  }
}
