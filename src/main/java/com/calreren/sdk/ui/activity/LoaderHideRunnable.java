/*
 * Undoes ShowLoaderRunnable on the UI thread: while the splash is showing only the splash view is
 * hidden, otherwise the progress bar and status text are.
 */
package com.calreren.sdk.ui.activity;

import android.view.View;

final class LoaderHideRunnable implements Runnable
{
  private JGOMainActivity activity;

  /**
   * Constructor
   * 
   * @param activity
   */
  LoaderHideRunnable(JGOMainActivity activity)
  {
    this.activity = activity;
  }

  /**
   * Main Android app interface LoaderHideRunnable task.
   */
  public final void run()
  {
    if(activity.showingSplash)
    {
      activity.splashView.setVisibility(View.GONE);
    }
    else
    {
      activity.progressBar.setVisibility(View.GONE);
      activity.statusText.setVisibility(View.GONE);
    }
  }
}
