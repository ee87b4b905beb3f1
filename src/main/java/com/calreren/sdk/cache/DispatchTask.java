/*
 * Fires when a scheduled refresh delay ends and, if the value still needs refreshing, queues its
 * variable name in VarCache.
 */
package com.calreren.sdk.cache;

final class DispatchTask implements Runnable
{
    private ScheduleRefreshTask task;

    DispatchTask(ScheduleRefreshTask scheduleTask)
    {
        task = scheduleTask;
    }

    @Override
    public final void run()
    {
        if(task.holder.needsRefresh())
        {
            VarCache.getInstance().enqueueKey(task.holder.value.getName());
        }
    }
}
