/*
 * Receives fixes for a PollerThread and works directly on that thread's handler, timeout runnable,
 * location manager, listener and evaluation count. A fresh fix is broadcast and ends the thread. A
 * stale fix stops updates, then either retries with a higher count or, once the thread's maximum
 * is reached, reports failure and quits.
 */
package com.calreren.sdk.location.poller;

import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import com.calreren.sdk.location.LocationFilter;

final class PollLocationListener implements LocationListener {

    private PollerThread thread;

    PollLocationListener(PollerThread thread) {
        this.thread = thread;
    }

    @Override
    public final void onLocationChanged(Location location) {
        // a location arrived, so remove the timeout runnable
        this.thread.handler.removeCallbacks(this.thread.timeoutRunnable);
        LocationFilter.getInstance();
        if (!LocationFilter.isFreshLocation(location)) {
            // bad result, stop listening
            try {
                // A SecurityException from a missing location permission is ignored so the
                // retry-or-fail decision below still runs.
                this.thread.locationManager.removeUpdates(this.thread.locationListener);
            } catch (SecurityException e) {}
            // fail unless max iterations reached
            if (this.thread.hasReachedMaxEvaluations()) {
                this.thread.onPollFailed();
                this.thread.quit();
            } else {
                // Incremented before re-requesting, so the next round runs with the new count.
                this.thread.evaluationCount++;
                this.thread.requestLocationUpdates();
            }
        } else {
            // good result, broadcast it
            Intent intent = this.thread.createResultIntent();
            intent.putExtra("com.calreren.sdk.location.EXTRA_LOCATION", location);
            this.thread.context.sendBroadcast(intent);
            this.thread.quit();
        }
    }

    @Override
    public final void onProviderDisabled(String provider) {
    }

    @Override
    public final void onProviderEnabled(String provider) {
    }

    @Override
    public final void onStatusChanged(String provider, int status, Bundle extras) {
    }
}
