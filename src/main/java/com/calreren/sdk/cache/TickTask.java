/*
 * Handles one timer firing: counts it, notifies ActionQueue, then reschedules or removes the
 * timer.
 */
package com.calreren.sdk.cache;

import com.calreren.sdk.infra.ActionQueue;

final class TickTask implements Runnable
{
    private StartTimerTask task;

    TickTask(StartTimerTask startTask)
    {
        task = startTask;
    }

    @Override
    public final void run()
    {
        if(task.timer.delayAction == null || task.timer.delayAction.isDestroyed())
        {
            return;
        }
        task.timer.count += 1;
        ActionQueue.getInstance().onTimerFire(task.timer.delayAction);
        // With repeatCount 3, ticks one and two reschedule and tick three removes the timer; a
        // repeatCount of zero or less removes it after the first tick.
        if(task.timer.count >= task.timer.repeatCount)
        {
            Scheduler.getInstance().removeTimer(task.timer);
        }
        else if(!task.timer.schedule())
        {
            Scheduler.getInstance().removeTimer(task.timer);
        }
    }
}
