/*
 * Cancels every queued poll on the scheduler's handler and nulls it, so StartPollingTask must
 * create a new one.
 */
package com.calreren.sdk.cache;

final class StopPollingTask implements Runnable
{
    private Scheduler scheduler;

    StopPollingTask(Scheduler owner)
    {
        scheduler = owner;
    }

    @Override
    public final void run()
    {
        if(scheduler.handler != null)
        {
            scheduler.handler.removeCallbacksAndMessages(null);
            scheduler.handler = null;
        }
    }
}
