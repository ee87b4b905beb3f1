/*
 * Drives one location poll on a WakeLockThread's looper. onLooperStart creates the handler and
 * registers the listener on every provider of the request. Fixes arrive at PollLocationListener
 * and the timeout at TimeoutRunnable, both on this looper. On failure or timeout, the request's
 * intent is broadcast with the evaluation count and the newest last known location. quit then
 * unregisters the listener before stopping the looper, and onThreadStop stops the hosting service.
 */
package com.calreren.sdk.location.poller;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.PowerManager;

/**
 * Runs one poll on its own looper. It asks every provider of the request for updates, gives up
 * after the request's timeout with the last known location, and stops the service once the wake
 * lock is no longer held.
 */
final class PollerThread extends WakeLockThread {

    // Stale fixes accepted before the poll gives up.
    private static final int MAX_EVALUATIONS = 3;

    Context context;
    LocationManager locationManager;
    LocationListener locationListener;
    Handler handler;
    Runnable timeoutRunnable;
    /**
     * Starts from the request's count (-1 for a regular poll, 0 or more for a follow-up), so the
     * receiver hands the same attempt on to the fence check.
     */
    int evaluationCount;

    private PollRequest request;

    PollerThread(Service context, PowerManager.WakeLock lock, LocationManager locationManager, PollRequest request) {
        super(lock, "PollerThread");
        this.context = context;
        this.locationManager = locationManager;
        this.request = request;
        this.evaluationCount = request.getEvaluationCount();
        this.locationListener = new PollLocationListener(this);
        this.timeoutRunnable = new TimeoutRunnable(this);
    }

    @Override
    protected void onLooperStart() {
        // The handler must exist before requestLocationUpdates, which posts the timeout on it. It
        // is bound to this thread's looper, so the timeout runs here and not on the main thread.
        this.handler = new Handler(getLooper());
        requestLocationUpdates();
    }

    @Override
    protected void onThreadStop() {
        ((Service) this.context).stopSelf();
    }

    boolean hasReachedMaxEvaluations() {
        // The field is compared as it stands. A follow-up request handed a count of 3 or more is
        // already at the limit before any fix arrives.
        return this.evaluationCount >= MAX_EVALUATIONS;
    }

    /**
     * Listens on every provider of the request and arms the timeout. A poll with no usable
     * provider fails at once.
     */
    void requestLocationUpdates() {
        boolean listening = false;
        for (String provider : this.request.getProviders()) {
            try {
                this.locationManager.requestLocationUpdates(provider, 0, 0, this.locationListener, getLooper());
                // One provider that accepts the listener is enough, but the loop still goes on to
                // register the remaining ones.
                listening = true;
            } catch (IllegalArgumentException | SecurityException e) {
                // provider missing or not permitted: try the others
            }
        }
        if (listening) {
            // getTimeout is used directly as the postDelayed delay in milliseconds.
            this.handler.postDelayed(this.timeoutRunnable, this.request.getTimeout());
        } else {
            // With no listener, no fix can arrive and no timeout was armed, so the result is sent
            // at once and the looper stops.
            onPollFailed();
            quit();
        }
    }

    Intent createResultIntent() {
        // The intent is copied, so the count extra is written only into the copy and not into the
        // request's own intent.
        Intent intent = new Intent(this.request.getIntent());
        intent.putExtra("com.calreren.sdk.location.EXTRA_EVALUATION_COUNT", this.evaluationCount);
        return intent;
    }

    /**
     * Stops listening and broadcasts the result without a fresh fix. The newest last known
     * location of the request's providers goes along as the receiver's fallback.
     */
    void onPollFailed() {
        // This cancels a pending timeout, so a poll that ended early is not reported a second time
        // by TimeoutRunnable.
        this.handler.removeCallbacks(this.timeoutRunnable);
        Location lastKnown = null;
        try {
            this.locationManager.removeUpdates(this.locationListener);
        } catch (IllegalArgumentException | SecurityException e) {}
        for (String provider : this.request.getProviders()) {
            try {
                Location loc = this.locationManager.getLastKnownLocation(provider);
                // Keeps the fix with the largest getTime: of fixes at 1000 and 5000 ms, the 5000
                // ms one wins. lastKnown stays null when no provider has a fix.
                if (loc != null && (lastKnown == null || loc.getTime() > lastKnown.getTime())) {
                    lastKnown = loc;
                }
            } catch (IllegalArgumentException | SecurityException e) {}
        }
        Intent intent = createResultIntent();
        intent.putExtra("com.calreren.sdk.location.EXTRA_LASTKNOWN", lastKnown);
        this.context.sendBroadcast(intent);
    }

    void onTimeout() {
        onPollFailed();
        quit();
    }

    /** Ends the poll: the listener stops receiving fixes before the looper goes away. */
    @Override
    public boolean quit() {
        try {
            // onPollFailed also removes the listener. This call covers every other way the poll
            // ends, before super.quit stops the looper.
            this.locationManager.removeUpdates(this.locationListener);
        } catch (SecurityException e) {}
        return super.quit();
    }
}
