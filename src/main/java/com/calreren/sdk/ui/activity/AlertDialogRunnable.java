package com.calreren.sdk.ui.activity;

import android.app.AlertDialog;

import com.calreren.sdk.media.StringUtils;

/**
 * Shows a one-button alert with an empty title.
 */
final class AlertDialogRunnable implements Runnable
{
  private JGOMainActivity activity;
  private String          message;
  private String          negativeLabel;

  /**
   * Constructor
   * 
   * @param activity
   * @param message
   * @param negativeLabel
   */
  AlertDialogRunnable(JGOMainActivity activity, String message, String negativeLabel)
  {
    this.activity = activity;
    this.message = message;
    this.negativeLabel = negativeLabel;
  }

  /**
   * Main Android app interface AlertDialogRunnable task.
   * Builds and displays an alert using the AlertDialog class.
   */
  public final void run()
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    // An empty or missing label falls back to "OK".
    builder.setTitle("").setMessage(message).setNegativeButton(StringUtils.isNotEmpty(negativeLabel) ? negativeLabel : "OK", new OkClickListener(this)).create().show();
  }
}
