/*
 * Handler thread that holds a wake lock for its lifetime and releases it when run ends, whether
 * normally or by exception. Subclasses put setup in onLooperStart and cleanup in onThreadStop,
 * which runs once the lock is no longer held.
 */
package com.calreren.sdk.location.poller;

import android.os.HandlerThread;
import android.os.PowerManager;

public class WakeLockThread extends HandlerThread {

    private PowerManager.WakeLock wakeLock = null;

    protected void onLooperStart() {}

    protected void onThreadStop() {}

    WakeLockThread(PowerManager.WakeLock wakeLock, String name) {
        super(name);
        this.wakeLock = wakeLock;
    }

    /**
     * On a reference-counted lock, release drops one count. onThreadStop runs only when that was
     * the last count, so other holders keep the lock and skip the stop.
     */
    protected void releaseWakeLock() {
        if (this.wakeLock.isHeld()) {
            this.wakeLock.release();
        }
        if (!this.wakeLock.isHeld()) {
            this.onThreadStop();
        }
    }

    @Override
    protected void onLooperPrepared() {
        try {
            onLooperStart();
        } catch (RuntimeException e) {
            this.releaseWakeLock();
            throw e;
        }
    }

    @Override
    public void run() {
        try {
            super.run();
        } finally {
            // The finally block releases even when the looper ends with an exception.
            this.releaseWakeLock();
        }
    }
}
