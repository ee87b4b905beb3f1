/*
 * Fired on the tracker's Timer thread after the 30-second delay set in startTracking; ends that
 * tracker's ranging window.
 */
package com.calreren.sdk.location.beacon;

import java.util.TimerTask;

final class ExitTimerTask extends TimerTask
{
    private BeaconRegionTracker tracker;

    ExitTimerTask(BeaconRegionTracker tracker)
    {
        this.tracker = tracker;
    }

    @Override
    public final void run()
    {
        tracker.stopTracking();
    }
};
