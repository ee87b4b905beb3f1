/*
 * Counts repeated firings of a DelayAction. start resets the counters, and schedule posts a
 * StartTimerTask for one delay; TickTask then counts the firing and either schedules again or has
 * the Scheduler remove the timer.
 */
package com.calreren.sdk.cache;

import android.os.Handler;

import com.calreren.sdk.infra.CalrerenCore;
import com.calreren.sdk.scene.DelayAction;

public class RefreshTimer
{
    static
    {
        RefreshTimer.class.getSimpleName();
    }

    int repeatCount;
    int count;
    DelayAction delayAction;
    Handler handler;

    RefreshTimer(DelayAction action)
    {
        delayAction = action;
    }

    /**
     * Returns false and schedules nothing when the action is missing, destroyed or inactive;
     * TickTask removes the timer on false.
     */
    final boolean schedule()
    {
        final boolean didSchedule;
        if(delayAction != null && !delayAction.isDestroyed())
        {
            final long duration = delayAction.getDurationMillis();
            if(delayAction.isActive())
            {
                CalrerenCore.getInstance().runOnUiThread(new StartTimerTask(this, duration));
                didSchedule = true;
            }
            else
            {
                didSchedule = false;
            }
        }
        else
        {
            didSchedule = false;
        }

        return didSchedule;
    }

    final void start()
    {
        if(delayAction != null)
        {
            // Stopping first clears any pending tick and zeroes the counters before the new run.
            stop();
            repeatCount = delayAction.getRepeatCount();
            count = 0;
            schedule();
        }
    }

    public final void stop()
    {
        CalrerenCore.getInstance().runOnUiThread(new StopTimerTask(this));
        repeatCount = 0;
        count = 0;
    }
}
