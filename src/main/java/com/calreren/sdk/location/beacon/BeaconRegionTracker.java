/*
 * Tracks one beacon region and decides which beacon fence the device is in from a hit/miss history
 * of ranging scans. onBeaconsRanged picks the nearest matching beacon, records whether it is the
 * same beacon as last time, and once 6 of the last 10 scans are hits it reports an exit for the
 * fence mapped to fenceKey and an enter for the fence of the new beacon through
 * BeaconEventReporter. Region enter, exit and refresh callbacks restart ranging in the foreground,
 * or in the background open a 30-second ranging window that ExitTimerTask closes through
 * stopTracking. Foreground state comes from CalrerenCore.isResumed, and all ranging and fence
 * lookups go through the BeaconFenceManager singleton.
 */
package com.calreren.sdk.location.beacon;

import com.calreren.sdk.infra.CalrerenCore;
import com.calreren.sdk.media.Helpers;
import com.calreren.sdk.reporting.LogCategory;
import com.calreren.sdk.reporting.ReportManager;
import com.calreren.sdk.sensors.WebBridge;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;
import java.util.Timer;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.Region;

public class BeaconRegionTracker
{
    private static final String TAG = BeaconRegionTracker.class.getSimpleName();

    /*******************************************************************************************
     * Constants
     ******************************************************************************************/

    private static final int HITS_MIN = 6;
    /**
     * HITS_MIN hits within the last HITS_MAX scans count as being at a beacon, i.e. 6 out of 10.
     */
    private static final int HITS_MAX = 10;

    /*******************************************************************************************
     * Private Members
     ******************************************************************************************/

    private Timer exitTimer;

    private boolean active;
    /**
     * The beacon whose sightings are being counted; reset sets the ids to -1 and the uuid to null.
     */
    private int lastMajor;
    private int lastMinor;
    private String lastUuid;

    // if true, tracking restarts when the app returns to the foreground.
    private boolean pendingRestart = false;

    // hit/miss history of the ranging scans; only the last HITS_MAX entries are counted.
    private ArrayList<Boolean> recentHits = new ArrayList<>();

    private boolean ignoreNextHit = false;

    /*******************************************************************************************
     * Package Members
     ******************************************************************************************/

    Region region;
    /**
     * Label under which the manager maps the currently entered fence for this region.
     */
    String fenceKey;

    /**
     * Step count taken when a fence was entered; a background region exit compares the current
     * count against it.
     */
    private long lastStepCount = 0;

    /*******************************************************************************************
     * Private Logic
     ******************************************************************************************/

    private void startTracking()
    {
        BeaconFenceManager manager = BeaconFenceManager.getInstance();

        // a fence is already entered for this region
        if (manager.findFenceByLabel(fenceKey) != null)
        {
            return;
        }

        // A tracked name is consumed once: it is removed and this start is skipped. reset and a
        // background region exit add the name when the fence should stay entered.
        if (manager.isTracked(fenceKey))
        {
            manager.removeTrackedName(fenceKey);
            return;
        }

        // restart ranging with a background scan request
        manager.stopRanging(region);
        // The background scan request is keyed by fenceKey and removed again in stopTracking and
        // reset.
        manager.addBackgroundScanRequest(fenceKey);

        manager.startRanging(region);

        // stop tracking after 30 seconds unless cancelled before
        exitTimer = new Timer();
        exitTimer.schedule(new ExitTimerTask(this), 30000);
    }

    final void stopTracking()
    {
        if (exitTimer != null)
        {
            exitTimer.cancel();
            exitTimer = null;
        }

        BeaconFenceManager.getInstance().stopRanging(region);
        BeaconFenceManager.getInstance().removeBackgroundScanRequest(fenceKey);
    }

    private int countRecentHits()
    {
        int numTrueHits = 0;
        int numHits = 0;

        // Walks from the newest entry backwards and stops after HITS_MAX entries; with 14 entries
        // only indices 13 down to 4 are counted.
        for (int i = recentHits.size() - 1; i >= 0; i--)
        {
            numTrueHits += recentHits.get(i) ? 1 : 0;

            numHits++;
            if (numHits == HITS_MAX)
            {
                break;
            }
        }

        return numTrueHits;
    }

    /*******************************************************************************************
     * Public Monitoring
     ******************************************************************************************/

    public final void onAppForeground()
    {
        if (!BeaconFenceManager.isEnabled())
        {
            return;
        }

        // Ranging is stopped on every foreground return; it restarts only when pendingRestart was
        // set by a weak hit count.
        BeaconFenceManager.getInstance().stopRanging(region);

        if (pendingRestart)
        {
            pendingRestart = false;
            startTracking();
        }
    }

    public final void onBeaconsRanged(Collection<Beacon> beacons)
    {
        // go through the beacons found in this scan and find the one we need to focus on.  this will be closest in range.
        Beacon beacon = null;

        if (beacons != null)
        {
            // The nearest beacon is the one with the smallest getDistance among those
            // matchesBeacon accepts; with equal distances the first one seen is kept.
            double bestDistance = Double.MAX_VALUE;

            for (Beacon b : beacons)
            {
                if (BeaconFenceManager.getInstance().matchesBeacon(b))
                {
                    if (b.getDistance() < bestDistance)
                    {
                        bestDistance = b.getDistance();
                        beacon = b;
                    }
                }
            }
        }

        // if the response was empty, it's a miss
        if (beacon == null)
        {
            // A null or empty scan, or one with no matching beacon, adds a miss without clearing
            // the history and skips the enter check.
            recentHits.add(false);
        }
        else
        {
            boolean inForeground = CalrerenCore.getInstance().isResumed();

            // Integer.parseInt throws NumberFormatException if an id's text is not a decimal
            // integer.
            int major = Integer.parseInt(beacon.getId2().toString());
            int minor = Integer.parseInt(beacon.getId3().toString());
            String uuid = beacon.getId1().toString();

            // if the fence is found and it's still the one we have saved, it's a hit
            if (major == lastMajor &&
                    minor == lastMinor &&
                    Helpers.textEquals(uuid, lastUuid, false))
            {
                recentHits.add(true);

                // in the foreground, request a restart while the hits are below the minimum
                if (inForeground)
                {
                    // While fewer than HITS_MIN of the last HITS_MAX scans are hits, the next
                    // onAppForeground restarts tracking.
                    pendingRestart = countRecentHits() < HITS_MIN;
                }
            }
            else
            {
                // A different beacon restarts the history with one miss, so its first sighting is
                // not counted: scan 1 gives [false], scans 2 to 7 add six hits, and the count
                // reaches 6 on scan 7.
                recentHits.clear();
                recentHits.add(false);

                lastMajor = major;
                lastMinor = minor;
                lastUuid = uuid;
            }

            // Only scans that found a beacon reach this check; directly after a new beacon the
            // count is 0.
            if (countRecentHits() >= HITS_MIN)
            {
                BeaconFence fence = BeaconFenceManager.getInstance().findFenceByLabel(fenceKey);
                // differentFence stays true when no fence is mapped to fenceKey or the mapped
                // fence has other ids; if it is the same fence, nothing is reported.
                boolean differentFence = true;

                if (fence != null)
                {
                    if(fence.major == major &&
                            fence.minor == minor &&
                            Helpers.textEquals(fence.uuid, uuid, false))
                    {
                        differentFence = false;
                    }
                }

                if (differentFence)
                {
                    pendingRestart = false;

                    if (fence != null)
                    {
                        BeaconEventReporter.getInstance().reportExit(fence);
                    }

                    // begin tracking the next fence
                    BeaconFence newFence = BeaconFenceManager.getInstance().findFenceByBeacon(lastUuid, lastMajor, lastMinor);
                    // The lookup uses lastUuid, lastMajor and lastMinor, which equal the current
                    // beacon here; without a known fence the old fence has still been reported
                    // exited.
                    if (newFence != null)
                    {
                        BeaconFenceManager.getInstance().mapLabelToFenceId(newFence.getFenceId(), fenceKey);
                        BeaconEventReporter.getInstance().reportEnter(newFence);
                        // Saved so a later background region exit can tell from the step
                        // difference whether the device has moved.
                        lastStepCount = WebBridge.getInstance().getStepCount();

                        // In the background an enter ends the tracking window: the history is
                        // cleared and ranging and the exit timer are stopped. In the foreground
                        // ranging continues.
                        if (!CalrerenCore.getInstance().isResumed())
                        {
                            recentHits.clear();
                            stopTracking();
                        }
                    }
                }
            }
        }
    }

    public final void reset()
    {
        pendingRestart = false;

        stopTracking();
        // The count is taken before clearing so the decision below uses the history from before
        // the reset.
        int hitCount = countRecentHits();
        recentHits.clear();

        ignoreNextHit = false;

        if (ignoreNextHit)
        {
            ignoreNextHit = false;
        }
        else if (hitCount >= HITS_MIN)
        {
            // With at least HITS_MIN recent hits the fence stays entered and its name is tracked,
            // so the next startTracking is skipped once; otherwise the mapped fence is reported
            // exited.
            BeaconFenceManager.getInstance().addTrackedName(fenceKey);
        }
        else
        {
            BeaconFence fence = BeaconFenceManager.getInstance().findFenceByLabel(fenceKey);

            if (fence != null)
            {
                recentHits.clear();
                BeaconEventReporter.getInstance().reportExit(fence);
            }
        }

        active = false;

        BeaconFenceManager.getInstance().stopRanging(region);
        BeaconFenceManager.getInstance().removeBackgroundScanRequest(fenceKey);

        // With the stored beacon cleared, the next ranged beacon is compared against no stored ids
        // in onBeaconsRanged.
        lastMajor = -1;
        lastMinor = -1;
        lastUuid = null;
    }

    public final void refreshRegion()
    {
        // Foreground: restart ranging for the region. Background: open a 30-second tracking
        // window.
        if (CalrerenCore.getInstance().isResumed())
        {
            BeaconFenceManager.getInstance().stopRanging(region);
            BeaconFenceManager.getInstance().startRanging(region);
        }
        else
        {
            startTracking();
        }
    }

    public final void pauseMonitoring()
    {
        // Clearing the flag keeps a later onAppForeground from restarting tracking; in the
        // background nothing else happens.
        pendingRestart = false;

        // in the foreground, stop ranging but keep the recorded hits.
        if (CalrerenCore.getInstance().isResumed())
        {
            BeaconFenceManager.getInstance().stopRanging(region);
        }
    }

    public final void onRegionEnter()
    {
        // ignore trackers that were never fully set up
        if (region == null || fenceKey == null)
        {
            return;
        }

        String msg = String.format(Locale.US, "[%s] enter region: %s", CalrerenCore.getInstance().isResumed() ? "fg" : "bg", fenceKey);
        ReportManager.getInstance().logInfoSimple(LogCategory.DEBUG_BEACON_INFO, msg);

        // Same split as refreshRegion: restart ranging in the foreground, start a background
        // tracking window otherwise.
        if (CalrerenCore.getInstance().isResumed())
        {
            // restart ranging for this region
            BeaconFenceManager.getInstance().stopRanging(region);

            BeaconFenceManager.getInstance().startRanging(region);
        }
        else
        {
            startTracking();
        }
    }

    public final void onRegionExit()
    {
        // ignore trackers that were never fully set up
        if (region == null || fenceKey == null)
        {
            return;
        }

        String msg = String.format(Locale.US, "[%s] exit region: %s", CalrerenCore.getInstance().isResumed() ? "fg" : "bg", fenceKey);
        ReportManager.getInstance().logInfoSimple(LogCategory.DEBUG_BEACON_INFO, msg);

        pendingRestart = false;

        if (CalrerenCore.getInstance().isResumed())
        {
            // clear misses from the tracker
            BeaconFence fence = BeaconFenceManager.getInstance().findFenceByLabel(fenceKey);

            // In the foreground the history is dropped and the mapped fence is reported exited at
            // once, without the step check used in the background.
            recentHits.clear();

            if ( fence != null )
            {
                BeaconEventReporter.getInstance().reportExit(fence);
            }
        }
        else
        {
            // in the background, keep the recorded hits; stop tracking if the exit timer is pending.
            if (exitTimer != null)
            {
                stopTracking();
            }

            BeaconFence fence = BeaconFenceManager.getInstance().findFenceByLabel(fenceKey);

            if (fence != null)
            {
                // Example: entered at step count 100, now 103 gives 3, below 5, so the name is
                // tracked; at 105 the difference is 5 and an exit is reported.
                long curStepCount = WebBridge.getInstance().getStepCount();

                ReportManager.getInstance().logInfoSimple(LogCategory.DEBUG_BEACON_INFO,
                        "exit_in_background: lastStepCounter=" + lastStepCount + ";current=" + curStepCount);

                // few steps since the enter: keep the fence tracked instead of reporting an exit.
                if (curStepCount - lastStepCount < 5)
                {
                    BeaconFenceManager.getInstance().addTrackedName(fenceKey);
                }
                else
                {
                    BeaconEventReporter.getInstance().reportExit(fence);
                }
            }
        }
    }
}
