/*
 * Replaces the scheduler's polling handler, dropping anything the old one still had queued, and
 * runs PollLoopTask 100 ms later on the thread running this task.
 */
package com.calreren.sdk.cache;

import android.os.Handler;

final class StartPollingTask implements Runnable
{
    final Scheduler scheduler;

    StartPollingTask(Scheduler owner)
    {
        scheduler = owner;
    }

    @Override
    public final void run()
    {
        if(scheduler.handler != null)
        {
            scheduler.handler.removeCallbacksAndMessages(null);
        }
        scheduler.handler = new Handler();
        scheduler.handler.postDelayed(new PollLoopTask(StartPollingTask.this), 100L);
    }
}
