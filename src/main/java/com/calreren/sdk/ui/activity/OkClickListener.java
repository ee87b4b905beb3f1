package com.calreren.sdk.ui.activity;

import android.content.DialogInterface;

/**
 * The alert closes on click, and no further action is taken.
 */
final class OkClickListener implements DialogInterface.OnClickListener
{
  /**
   * Constructor
   * 
   * @param runnable
   */
  OkClickListener(AlertDialogRunnable runnable)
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
    // Do nothing;
  }
}
