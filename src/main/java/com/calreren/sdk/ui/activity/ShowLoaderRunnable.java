/*
 * Shows the loading indicator on the UI thread: the splash view while the splash is up, otherwise
 * the progress bar with an optional status line; LoaderHideRunnable reverses it.
 */
package com.calreren.sdk.ui.activity;

import android.view.View;

final class ShowLoaderRunnable implements Runnable
{
  private JGOMainActivity activity;
  private String          text;

  /**
   * Constructor
   * 
   * @param activity
   * @param text
   */
  ShowLoaderRunnable(JGOMainActivity activity, String text)
  {
    this.activity = activity;
    this.text = text;
  }

  /**
   * Main Android app interface ShowLoaderRunnable task.
   */
  public final void run()
  {
    if(activity.showingSplash)
    {
      activity.splashView.setVisibility(View.VISIBLE);
    }
    else if(activity.progressBar != null && activity.progressBar.getVisibility() != View.VISIBLE)
    {
      // When the bar is already visible nothing changes, so a second call cannot replace the
      // status text; a null text hides the status line.
      activity.progressBar.setVisibility(View.VISIBLE);

      if(text != null)
      {
        activity.statusText.setText(text);
        activity.statusText.setVisibility(View.VISIBLE);
      }
      else
      {
        activity.statusText.setVisibility(View.GONE);
      }
    }
  }
}
