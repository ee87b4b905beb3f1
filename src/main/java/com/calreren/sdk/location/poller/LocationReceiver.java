/*
 * Handles the poll result broadcast. It uses the new fix, or else the last known location, to
 * update stored settings and run fence checks with the evaluation count. With no location at all,
 * it stops tracking unless the tracker reports that refresh is enabled.
 */
package com.calreren.sdk.location.poller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import com.calreren.sdk.location.LocationStatus;
import com.calreren.sdk.location.LocationTracker;
import com.calreren.sdk.location.fences.FenceManager;
import com.calreren.sdk.persistence.AppSettings;

public class LocationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Cleared first so the pending flag resets even when no location came back.
        LocationStatus.getInstance().setPollerPending(false);
        Bundle extras = intent.getExtras();
        PollResult result = new PollResult(extras);
        Location loc = result.getLocation();
        if (loc == null) {
            loc = result.getLastKnownLocation();
        }
        if (loc != null) {
            AppSettings.getInstance().updateLocation(loc, false);
            FenceManager.getInstance().handleLocationUpdate2(loc, result.getEvaluationCount(), false);
        } else {
            LocationTracker tracker = LocationTracker.getInstance();
            if (!tracker.refreshEnabled()) {
                tracker.stopAll();
            }
        }
    }
}
