/*
 * Calls the poller thread's onTimeout when the handler runs it. PollLocationListener removes it
 * once a fix arrives.
 */
package com.calreren.sdk.location.poller;

final class TimeoutRunnable implements Runnable {

    private PollerThread thread;

    TimeoutRunnable(PollerThread thread) {
        this.thread = thread;
    }

    @Override
    public final void run() {
        this.thread.onTimeout();
    }
}
