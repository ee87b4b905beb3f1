package com.calreren.sdk.ui.activity;

/**
 * Resets the splash view on the UI thread.
 */
final class ResetLoaderRunnable implements Runnable
{
  private JGOMainActivity activity;

  /**
   * Constructor
   * 
   * @param activity
   */
  ResetLoaderRunnable(JGOMainActivity activity)
  {
    this.activity = activity;
  }

  /**
   * Main Android app interface ResetLoaderRunnable task.
   */
  public final void run()
  {
    activity.splashView.reset();
  }
}
