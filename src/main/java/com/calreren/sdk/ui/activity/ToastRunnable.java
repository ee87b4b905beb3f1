package com.calreren.sdk.ui.activity;

import android.widget.Toast;

final class ToastRunnable implements Runnable
{
  private JGOMainActivity activity;
  private String          message;
  private long            duration;

  /**
   * Constructor
   * 
   * @param activity
   * @param message
   * @param duration
   */
  ToastRunnable(JGOMainActivity activity, String message, long duration)
  {
    this.activity = activity;
    this.message = message;
    this.duration = duration;
  }

  /**
   * Main Android app interface ToastRunnable task.
   * Creates and Displays a toast message.
   */
  public final void run()
  {
    // A positive duration is passed to Toast as it is; zero or a negative value gives
    // LENGTH_SHORT.
    Toast.makeText(activity, message, duration > 0l ? (int)duration : Toast.LENGTH_SHORT).show();
  }
}
