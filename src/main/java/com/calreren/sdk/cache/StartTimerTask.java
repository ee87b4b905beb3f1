/*
 * Creates the timer's handler on the looper of the thread running this task and posts one TickTask
 * after the action's duration.
 */
package com.calreren.sdk.cache;

import android.os.Handler;

final class StartTimerTask implements Runnable
{
    final RefreshTimer timer;
    private long delayMillis;

    StartTimerTask(RefreshTimer refreshTimer, long millis)
    {
        timer = refreshTimer;
        delayMillis = millis;
    }

    @Override
    public final void run()
    {
        timer.handler = new Handler();
        timer.handler.postDelayed(new TickTask(StartTimerTask.this), delayMillis);
    }
}
