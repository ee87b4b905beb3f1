/*
 * Shows a message dialog offering to view a navigation target: Close does nothing beyond
 * dismissing, while View resets the action timer and submits item to ActionQueue through
 * ViewClickListener, which reads the package-visible item field.
 */
package com.calreren.sdk.ui.activity;

import android.app.AlertDialog;

import com.calreren.sdk.action.NavigateAction;

final class ShowViewDialogRunnable implements Runnable
{
  private JGOMainActivity activity;
  private String          message;
  final NavigateAction    item;

  /**
   * Constructor
   * 
   * @param activity
   * @param message
   * @param item
   */
  ShowViewDialogRunnable(JGOMainActivity activity, String message, NavigateAction item)
  {
    this.activity = activity;
    this.message = message;
    this.item = item;
  }

  /**
   * Main Android app interface ShowViewAlertDialogRunnable task.
   */
  public final void run()
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(activity);

    builder.setTitle("").setMessage(message).setNegativeButton("Close", new CloseClickListener(this)).setPositiveButton("View", new ViewClickListener(this));

    builder.create().show();
  }
}
