/*
 * Runs location polls. startPolling checks the request intent for providers, acquires a shared
 * partial wake lock and starts this service with the same intent. onStartCommand then gives each
 * request to a new PollerThread along with the lock. The lock is one static, reference-counted
 * instance tagged with the current config's poller class name, so each acquire adds a count that a
 * matching release must remove.
 */
package com.calreren.sdk.location.poller;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.IBinder;
import android.os.PowerManager;

import com.calreren.sdk.config.AccountConfig;
import com.calreren.sdk.config.AccountManager;

public class LocationPollerService extends Service {

    static {
        LocationPollerService.class.getSimpleName();
    }

    private static volatile PowerManager.WakeLock wakeLock = null;

    private LocationManager locationManager;

    /**
     * Synchronized so concurrent callers cannot create two locks. When no config is current it
     * returns null, callers skip polling, and a later call tries again.
     */
    private synchronized static PowerManager.WakeLock getWakeLock(Context ctx) {
        if (wakeLock == null) {
            PowerManager mgr = (PowerManager) ctx.getApplicationContext().getSystemService(Context.POWER_SERVICE);
            AccountConfig config = AccountManager.getInstance().getCurrentConfig();
            if (config != null) {
                wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, config.getPollerClassName());
                wakeLock.setReferenceCounted(true);
            }
        }
        return wakeLock;
    }

    private static PollRequest readRequest(Intent intent) {
        return new PollRequest(intent.getExtras());
    }

    public static void startPolling (Context ctx, Intent intent) {
        PollRequest request = readRequest(intent);
        // Rejects a request with neither a providers array nor a single provider before any lock
        // is taken.
        if (request.getProviders() == null || request.getProviders().length == 0) {
            throw new ProviderException("at least one provider must be set");
        }
        PowerManager.WakeLock lock = getWakeLock(ctx.getApplicationContext());
        if (lock != null) {
            lock.acquire();
            // Retargets the received intent to this service, keeping its extras for readRequest in
            // onStartCommand.
            intent.setClass(ctx, LocationPollerService.class);
            ctx.startService(intent);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        this.locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        PowerManager.WakeLock lock = getWakeLock(getApplicationContext());
        if (lock != null) {
            // A normal start already took a count in startPolling. Another count is taken only
            // when nothing holds the lock or when the system redelivers an intent, which does not
            // pass through startPolling.
            if (!lock.isHeld() || (flags & START_FLAG_REDELIVERY) != 0) {
                lock.acquire();
            }
            PollRequest request = readRequest(intent);
            PollerThread thread = new PollerThread(this, lock, this.locationManager, request);
            thread.start();
        }
        // Asks the system to restart the service with the same intent if the process is killed
        // before the start completes.
        return START_REDELIVER_INTENT;
    }
}
