/*
 * Waits out the rest of the value's ttl on a main-looper handler, then runs DispatchTask. The
 * delay is ttl minus the time since the last request, floored at zero: ttl 60000 with 15000
 * elapsed gives 45000.
 */
package com.calreren.sdk.cache;

import android.os.Handler;
import android.os.Looper;

final class ScheduleRefreshTask implements Runnable
{
    final RefreshableValue holder;

    ScheduleRefreshTask(RefreshableValue refreshable)
    {
        holder = refreshable;
    }

    @Override
    public final void run()
    {
        holder.cancelRefresh();
        long delay;
        long elapsed = System.currentTimeMillis() - holder.value.getLastRequestedTime();
        long ttl = holder.value.getTtl();
        if(elapsed < ttl)
        {
            delay = ttl - elapsed;
        }
        else
        {
            delay = 0L;
        }
        holder.handler = new Handler(Looper.getMainLooper());
        holder.handler.postDelayed(new DispatchTask(ScheduleRefreshTask.this), delay);
    }
}
