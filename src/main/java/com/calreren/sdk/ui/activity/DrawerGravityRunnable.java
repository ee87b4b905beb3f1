/*
 * Decides on the UI thread how a tray panel action affects the drawer, by comparing the requested
 * side with the drawer's current layout gravity. On the same side it reloads a fixed panel's
 * contents through TrayLoadTask, closes an open unfixed panel, or opens a closed unfixed one; on a
 * new side it closes, moves and reopens the drawer. In each branch the push-pending flag is
 * cleared and the action finished before any posted open or tray load completes.
 */
package com.calreren.sdk.ui.activity;

import android.os.AsyncTask;
import android.support.v4.widget.DrawerLayout;

import com.calreren.sdk.action.TrayAction;
import com.calreren.sdk.action.TrayPanelAction;
import com.calreren.sdk.infra.ActionQueue;
import com.calreren.sdk.infra.CalrerenCore;

final class DrawerGravityRunnable implements Runnable
{
  private JGOMainActivity activity;
  private int             gravity;
  private TrayPanelAction item;

  /**
   * Constructor
   * 
   * @param activity
   * @param gravity
   * @param item
   */
  DrawerGravityRunnable(JGOMainActivity activity, int gravity, TrayPanelAction item)
  {
    this.activity = activity;
    this.gravity = gravity;
    this.item = item;
  }

  /**
   * Main Android app interface DrawerGravityRunnable task.
   */
  public final void run()
  {
    DrawerLayout.LayoutParams params = (DrawerLayout.LayoutParams)activity.drawerView.getLayoutParams();

    // The gravity is unchanged
    if(params.gravity == gravity)
    {
      if(activity.isDrawerOpen())
      {
        if(item.isFixed())
        {
          new TrayLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new TrayAction[] { item });
        }
        else
        {
          activity.closeDrawerOnUi();
        }
      }
      else
      {
        // A closed drawer with a fixed item is left as it is.
        if(!item.isFixed())
        {
          JGOMainActivity.openDrawer(activity, item, gravity);
        }
      }
    }
    else
    {
      if(activity.isDrawerOpen())
      {
        activity.closeDrawerOnUi();
      }

      // The gravity changes, and the drawer opens from the new side once it is laid out there.
      params.gravity = gravity;
      activity.drawerView.setLayoutParams(params);
      activity.drawerView.post(new Runnable()
      {
        public void run()
        {
          JGOMainActivity.openDrawer(activity, item, gravity);
        }
      });
    }

    CalrerenCore.getInstance().setPushPending(false);
    ActionQueue.getInstance().finishAction(item);
  }
}
