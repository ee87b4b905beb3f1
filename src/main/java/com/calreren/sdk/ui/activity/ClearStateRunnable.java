/*
 * Resumes background work on the UI thread: the scheduler restarts, a variable cache refresh is
 * queued, and the image queue that SceneLoadTask.presentScene pauses is resumed.
 */
package com.calreren.sdk.ui.activity;

import com.calreren.sdk.cache.Scheduler;
import com.calreren.sdk.cache.VarCache;
import com.calreren.sdk.fence.ImageQueue;

final class ClearStateRunnable implements Runnable
{
  /**
   * Constructor
   * 
   * @param activity
   */
  ClearStateRunnable(JGOMainActivity activity)
  {
  }

  /**
   * Main Android app interface ClearStateRunnable task.
   */
  public final void run()
  {
    Scheduler.getInstance().resume();

    VarCache.getInstance().scheduleRefresh();

    ImageQueue.getInstance().resume();
  }
}
