/*
 * Runnable that resumes the shared Scheduler and then asks the VarCache to schedule a refresh;
 * SceneRestoreTask posts it 100 ms after finishing a replicator rebuild.
 */
package com.calreren.sdk.ui.activity;

import com.calreren.sdk.cache.Scheduler;
import com.calreren.sdk.cache.VarCache;

final class DelayedCleanupTask implements Runnable
{
  DelayedCleanupTask(final SceneRestoreTask sceneRestoreTask)
  {
    
  }

  @Override
  public final void run()
  {
    Scheduler.getInstance().resume();
    VarCache.getInstance().scheduleRefresh();
  }
};
