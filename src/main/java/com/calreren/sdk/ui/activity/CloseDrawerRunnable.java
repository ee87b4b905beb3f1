/*
 * Locks the main activity's drawer closed and, if it is open on the given side, closes it; meant
 * to run on the UI thread.
 */
package com.calreren.sdk.ui.activity;

import android.support.v4.widget.DrawerLayout;

final class CloseDrawerRunnable implements Runnable
{
  private JGOMainActivity activity;
  private int             gravity;

  /**
   * Constructor
   * 
   * @param activity
   * @param gravity
   */
  CloseDrawerRunnable(JGOMainActivity activity, int gravity)
  {
    this.activity = activity;
    this.gravity = gravity;
  }

  /**
   * Main Android app interface CloseDrawerRunnable task.
   */
  public final void run()
  {
    // Locking first stops a swipe from reopening the drawer once it has been closed.
    activity.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

    if(activity.drawerLayout.isDrawerOpen(gravity))
    {
      activity.drawerLayout.closeDrawer(gravity);
    }
  }
}
