/*
 * Runs one-shot location rounds while the app is in the foreground. startForegroundPolling posts a
 * ForegroundPollTask, which starts a round through startTracking with a TrackerLocationCallback
 * when none is active, then reposts itself every timeoutMillis. startTracking re-reads the
 * provider states and registers the GPS and network listeners on their own HandlerThreads. It then
 * schedules a GpsTimeoutTask that fires two seconds before the next poll. The listeners, the
 * callback and the timeout task end a round through this object's package-private fields, and
 * stopUpdates tears everything down.
 */
package com.calreren.sdk.location;

import android.annotation.TargetApi;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.HandlerThread;

import com.calreren.sdk.infra.CalrerenCore;
import com.calreren.sdk.infra.PermissionManager;
import com.calreren.sdk.location.fences.FenceManager;
import com.calreren.sdk.persistence.AppSettings;
import com.calreren.sdk.reporting.LogCategory;
import com.calreren.sdk.reporting.ReportManager;

import java.util.Timer;

/**
 * The <code>LocationTracker</code> class tracks GPS state.
 * <p/>
 * Singleton.
 */
public class LocationTracker
{
    @SuppressWarnings("unused")
    private static final String TAG = LocationTracker.class.getSimpleName();

    /**
     * TrackerLocationCallback reads this to decide whether to hold a network fix back while it
     * waits for GPS. updateProviderStates refreshes it.
     */
    boolean gpsEnabled = false;

    private boolean networkEnabled = false;

    /**
     * True while a round runs, and ForegroundPollTask starts a round only when it is false.
     * GpsTimeoutTask, a GPS fix in TrackerLocationCallback, stopUpdates, and startTracking finding
     * no provider all clear it.
     */
    boolean requesting = false;

    /**
     * NetworkListener sets this when it delivers a fresh fix. GpsTimeoutTask reads it to choose
     * between sending lastNetworkLocation and delivering null.
     */
    boolean networkFallbackUsed = false;

    Location lastNetworkLocation = null;

    /**
     * Non-null only while foreground polling runs. startForegroundPolling takes null to mean not
     * started.
     */
    Handler handler;
    private Runnable pollRunnable;

    private HandlerThread networkThread;
    private HandlerThread gpsThread;

    /**
     * Serves as both the poll repost interval and, minus 2000 ms, the delay of each round's
     * timeout task.
     */
    long timeoutMillis;
    /**
     * A new Timer is made every round, because a cancelled Timer accepts no more tasks.
     */
    Timer timeoutTimer;

    LocationCallback callback;
    LocationManager locationManager;

    /**
     * Created once, so removeUpdates always gets the same instance that requestLocationUpdates
     * registered.
     */
    LocationListener gpsListener = new GpsListener(this);
    LocationListener networkListener = new NetworkListener(this);

    private static LocationTracker instance = null;

    private LocationTracker()
    {
    }

    public static LocationTracker getInstance()
    {
        if (LocationTracker.instance == null)
        {
            synchronized (LocationTracker.class)
            {
                LocationTracker.instance = new LocationTracker();
            }
        }
        return LocationTracker.instance;
    }

    /**
     * Requests real-time location updates from the enabled providers. <p/> The update requests are removed
     * once a location arrives or the timeout fires, so the location services don't keep running. <p/> We do
     * not check on lat/lng accuracy/certainty.
     *
     * @param defaultCallback receives the location, or null when none arrived in time
     */
    final boolean startTracking(final LocationCallback defaultCallback)
    {
        // Nothing, not even the callback, changes before the core is initialized.
        if (!CalrerenCore.getInstance().isInitialized())
        {
            return false;
        }

        this.callback = defaultCallback;
        if (this.locationManager == null)
        {
            this.locationManager = (LocationManager) CalrerenCore.getInstance().getContext().getSystemService(Context.LOCATION_SERVICE);
        }

        // The provider states are logged only when a flag has changed since the last check.
        boolean update = updateProviderStates();
        if (update)
        {
            ReportManager.getInstance().logInfoSimple(LogCategory.LOCATION, "gpsEnabled=" + this.gpsEnabled + ";networkEnabled=" + this.networkEnabled);
        }
        // No provider enabled: stop everything
        if (!this.gpsEnabled && !this.networkEnabled)
        {
            this.requesting = false;
            // ForegroundPollTask reposts after timeoutMillis, so with no provider the next poll
            // comes 15000 ms later.
            this.timeoutMillis = 15000L;

            stopAll();

            return false;
        }

        // We only want to do this if the app is resumed
        if (!CalrerenCore.getInstance().isResumed())
        {
            return false;
        }

        // Clears the previous round's network result, so the timeout task and the stale-GPS
        // fallback see only fixes from this round.
        this.lastNetworkLocation = null;
        this.networkFallbackUsed = false;

        if (this.networkEnabled)
        {
            if (PermissionManager.getInstance().hasLocationPermission())
            {
                try
                {
                    // One thread, started on the first round and reused, has the looper that
                    // receives this listener's callbacks.
                    if (this.networkThread == null)
                    {
                        this.networkThread = new HandlerThread("networkLocThread");
                        this.networkThread.start();
                    }
                    // A minimum time and distance of zero ask for every update. The listener
                    // removes itself after the first fresh fix.
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this.networkListener, this.networkThread.getLooper());
                }
                catch (SecurityException e)
                {
                    // Ignored
                }
            }
        }

        if (this.gpsEnabled)
        {
            if (PermissionManager.getInstance().hasLocationPermission())
            {
                try
                {
                    if (this.gpsThread == null)
                    {
                        this.gpsThread = new HandlerThread("gpsLocThread");
                        this.gpsThread.start();
                    }
                    // GPS callbacks run on their own thread, apart from the network thread and the
                    // poll handler.
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this.gpsListener, this.gpsThread.getLooper());
                }
                catch (SecurityException e)
                {
                    // Ignored
                }
            }
        }
        else
        {
            // Without GPS a round waits 30000 ms. The value carries into later poll intervals
            // until startForegroundPolling assigns 90000 again.
            this.timeoutMillis = 30000L;
        }

        this.timeoutTimer = new Timer();
        // For example, at the foreground value of 90000 the timeout fires at 88000 ms, two seconds
        // before ForegroundPollTask runs again. By then requesting is false, so that poll starts a
        // new round.
        this.timeoutTimer.schedule(new GpsTimeoutTask(this), this.timeoutMillis - 2000L);

        return true;
    }

    /**
     * Update the tracked provider states
     */
    private boolean updateProviderStates()
    {
        // Becomes true only when either flag differs from its previous value. The location
        // services status is still written on every call.
        boolean anyUpdated = false;

        if (!CalrerenCore.getInstance().isInitialized())
        {
            return false;
        }

        if (this.locationManager == null)
        {
            this.locationManager = (LocationManager) CalrerenCore.getInstance().getContext().getSystemService(Context.LOCATION_SERVICE);
        }

        // is GPS enabled
        boolean oldGpsEnabled = this.gpsEnabled;
        try
        {
            if (PermissionManager.getInstance().hasLocationPermission())
            {
                this.gpsEnabled = this.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            }
            else
            {
                this.gpsEnabled = false;
            }
        }
        catch (Exception e)
        {
            // Any exception from the permission check or the provider query counts as disabled.
            this.gpsEnabled = false;
        }

        // is Network enabled
        boolean oldNetworkEnabled = this.networkEnabled;
        try
        {
            if (PermissionManager.getInstance().hasLocationPermission())
            {
                this.networkEnabled = this.locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            }
            else
            {
                this.networkEnabled = false;
            }
        }
        catch (Exception e)
        {
            this.networkEnabled = false;
        }

        AppSettings.getInstance().setLocationServicesStatus(this.gpsEnabled || this.networkEnabled);

        if (this.gpsEnabled != oldGpsEnabled || oldNetworkEnabled != this.networkEnabled)
        {
            anyUpdated = true;
        }

        return anyUpdated;
    }

    /**
     * Clears the stored location and tells FenceManager that location is off. startTracking calls
     * it when no provider is enabled.
     */
    public final synchronized void stopAll()
    {
        AppSettings settings = AppSettings.getInstance();
        settings.clearLocation();

        FenceManager.getInstance().onLocationDisabled();
    }

    @TargetApi(19)
    public final synchronized boolean refreshEnabled()
    {
        // Re-reads both providers. The result is true when at least one is enabled.
        updateProviderStates();
        boolean enabled;

        // no service present and active
        if (!this.gpsEnabled && !this.networkEnabled)
        {
            enabled = false;
        }
        else
        {
            enabled = true;
        }

        AppSettings.getInstance().setLocationServicesStatus(enabled);

        return enabled;
    }

    /**
     * Given that the app is in the foreground, starts us polling for GPS updates
     */
    public final void startForegroundPolling()
    {
        boolean hasPermission = PermissionManager.getInstance().hasLocationPermission();
        // The null check keeps repeated calls, such as one per onResume, from starting a second
        // poll loop.
        if (hasPermission && this.handler == null)
        {
            ReportManager.getInstance().logInfoSimple(LogCategory.DEBUG_LOCATION_INFO, "[fg] start location update");
            this.timeoutMillis = 90000L;
            // new Handler() binds to the calling thread's Looper, so this must run on a thread
            // that has one. The poll task then runs on that thread.
            this.handler = new Handler();
            this.pollRunnable = new ForegroundPollTask(this);

            // The first poll runs 100 ms after starting. Later polls repost themselves at
            // timeoutMillis.
            this.handler.postDelayed(this.pollRunnable, 100L);
        }
    }

    /**
     * Stops all tracking activity
     */
    public final void stopUpdates()
    {
        this.requesting = false;
        this.lastNetworkLocation = null;
        if (this.handler != null)
        {
            // A null token removes every pending ForegroundPollTask post, which ends the loop.
            this.handler.removeCallbacksAndMessages(null);
            this.handler = null;
        }
        if (this.timeoutTimer != null)
        {
            // Cancelling keeps a pending GpsTimeoutTask from firing after updates have stopped.
            this.timeoutTimer.cancel();
        }

        if (this.locationManager != null)
        {
            try
            {
                this.locationManager.removeUpdates(this.gpsListener);
                this.locationManager.removeUpdates(this.networkListener);
            }
            catch (SecurityException e)
            {
                // Ignored
            }
        }
    }

}
