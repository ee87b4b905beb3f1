/*
 * Cancels any pending tick on the timer's handler and nulls the handler; RefreshTimer.stop resets
 * the counters itself.
 */
package com.calreren.sdk.cache;

final class StopTimerTask implements Runnable
{
    private RefreshTimer timer;

    StopTimerTask(RefreshTimer refreshTimer)
    {
        timer = refreshTimer;
    }

    @Override
    public final void run()
    {
        if(timer.handler != null)
        {
            timer.handler.removeCallbacksAndMessages(null);
            timer.handler = null;
        }
    }
}
