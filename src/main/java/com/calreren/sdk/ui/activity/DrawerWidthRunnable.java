/*
 * Applies a drawer width in pixels, as computed by TrayLoadTask from the panel size, to the drawer
 * view's layout params on the UI thread.
 */
package com.calreren.sdk.ui.activity;

import android.support.v4.widget.DrawerLayout;

final class DrawerWidthRunnable implements Runnable
{
  private JGOMainActivity activity;
  private int             width;

  /**
   * Constructor
   * 
   * @param activity
   * @param width
   */
  DrawerWidthRunnable(JGOMainActivity activity, int width)
  {
    this.activity = activity;
    this.width = width;
  }

  /**
   * Main Android app interface DrawerWidthRunnable task.
   */
  public final void run()
  {
    DrawerLayout.LayoutParams params = (DrawerLayout.LayoutParams)activity.drawerView.getLayoutParams();
    // Skipping an equal width avoids a needless relayout request.
    if(params.width != width)
    {
      params.width = width;
      activity.drawerView.setLayoutParams(params);
    }
  }
}
