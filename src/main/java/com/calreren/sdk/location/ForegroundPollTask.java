package com.calreren.sdk.location;

import com.calreren.sdk.infra.CalrerenCore;

/**
 * A Runnable that periodically polls the location
 *
 */
final class ForegroundPollTask
    implements Runnable
{

    private LocationTracker tracker;

    ForegroundPollTask(final LocationTracker tracker)
    {
        this.tracker = tracker;
    }

    @Override
    public final void run()
    {
        // Ignore foreground updates if the app isn't actually in the foreground
        if (!CalrerenCore.getInstance().isResumed()) {
            return;
        }

        // A new round starts only after the previous one has ended through a GPS fix, a timeout or
        // a non-GPS delivery.
        if (!this.tracker.requesting)
        {
            this.tracker.requesting = true;
            this.tracker.startTracking(new TrackerLocationCallback(this.tracker));
        }
        if (this.tracker.handler != null)
        {
            // Reposts after timeoutMillis, which startTracking may have changed to 15 s or 30 s.
            this.tracker.handler.postDelayed(this, this.tracker.timeoutMillis);
        }
    }

}
