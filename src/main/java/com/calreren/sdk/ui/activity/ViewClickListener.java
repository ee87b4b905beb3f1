package com.calreren.sdk.ui.activity;

import android.content.DialogInterface;

import com.calreren.sdk.infra.ActionQueue;

final class ViewClickListener implements DialogInterface.OnClickListener
{
  private ShowViewDialogRunnable runnable;

  /**
   * Constructor
   * 
   * @param r
   */
  ViewClickListener(ShowViewDialogRunnable r)
  {
    runnable = r;
  }

  /**
   * Method called on click if this interface is the listener.
   * 
   * @param dialog for DialogInterface.OnClickListener
   * @param which for DialogInterface.OnClickListener
   */
  public final void onClick(DialogInterface dialog, int which)
  {
    // Queue the request to view
    ActionQueue queue = ActionQueue.getInstance();
    // The action time is reset first so the elapsed time for this navigation starts at the click.
    queue.resetActionTime();
    queue.submit(runnable.item);
  }
}
