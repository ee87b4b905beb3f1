/*
 * Keeps the beacon geofences sent from the server, turns them into one AltBeacon monitoring region
 * per distinct fence UUID, and routes region and ranging callbacks to BeaconRegionTracker objects.
 * updateFences marks the old fences invalid and merges the new JSON list, keyed by
 * getJgoBeaconIdentifier. It then drops fences that were not resent, stops regions whose UUID no
 * longer has a valid fence, and calls rebuildRegions and startMonitoringRegions to hand the region
 * set to a RegionBootstrap. The fences, regions, label map and tracked-name list are shared with
 * BeaconRangeListener and BluetoothStateReceiver; the getters return the live collections and the
 * setters replace them with copies. Lifecycle callbacks configure scanning when an activity is
 * created, change the region exit period on pause and resume, and clear everything on reset or
 * login.
 */
package com.calreren.sdk.location.beacon;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.RemoteException;

import com.calreren.sdk.config.AccountManager;
import com.calreren.sdk.expression.ExpressionValues;
import com.calreren.sdk.geo.GeoUtils;
import com.calreren.sdk.infra.CalrerenCore;
import com.calreren.sdk.infra.Lifecycle;
import com.calreren.sdk.media.Helpers;
import com.calreren.sdk.media.StringUtils;
import com.calreren.sdk.persistence.AppSettings;
import com.calreren.sdk.persistence.StatePersister;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.logging.LogManager;
import org.altbeacon.beacon.powersave.BackgroundPowerSaver;
import org.altbeacon.beacon.startup.BootstrapNotifier;
import org.altbeacon.beacon.startup.RegionBootstrap;

/**
 * Single instance reached through getInstance. It is also the BeaconConsumer bound to the beacon
 * service and the BootstrapNotifier that receives region enter, exit and state events.
 */
public class BeaconFenceManager implements Lifecycle, BeaconConsumer, BootstrapNotifier
{
    static final String LOG_NAME = BeaconFenceManager.class.getSimpleName();
    /**
     * Created lazily on the first getInstance call.
     */
    private static BeaconFenceManager instance = null;
    /**
     * Null until configureBeaconManager runs, either from onActivityCreated or lazily from
     * startMonitoringRegions; every other use checks for null first.
     */
    private BeaconManager beaconManager;
    /**
     * Keyed by each fence's getJgoBeaconIdentifier(). Stays null until setFences, a clear, or a
     * caller assigns it; readers check for null, and updateFences creates it when missing.
     */
    private HashMap<String, BeaconFence> fences;
    // Maps lower-cased fence labels to fence IDs.
    private HashMap<String, Integer> labelToFenceId = new HashMap<String, Integer>();
    /**
     * Non-null while monitoring was started through a bootstrap. startMonitoringRegions builds a
     * new one when this is null or the region set changed, and stopMonitoringAll disables it and
     * nulls it.
     */
    private RegionBootstrap regionBootstrap;
    /**
     * Holds lower-cased names only, because addTrackedName, removeTrackedName and isTracked all
     * lower-case before touching it.
     */
    private ArrayList<String> trackedNames = new ArrayList<String>();
    /**
     * Keyed by fence UUID, with one tracker per distinct UUID even when several fences share it.
     * Package-private so BeaconRangeListener can look trackers up.
     */
    HashMap<String, BeaconRegionTracker> regions = new HashMap<String, BeaconRegionTracker>();

    /**
     * Makes sure the adapter state is read directly only on the first onActivityCreated; after
     * that BluetoothStateReceiver keeps bluetoothEnabled current.
     */
    private boolean bluetoothInitialized = false;
    /**
     * Written by BluetoothStateReceiver on state broadcasts, which is why it is package-private.
     */
    boolean bluetoothEnabled = false;

    /**
     * A single receiver object, so onTrimMemory unregisters the same instance that
     * onActivityCreated registered.
     */
    private final BroadcastReceiver bluetoothStateReceiver = new BluetoothStateReceiver(this);

    // IDs of callers that requested faster background scanning.
    private ArrayList<String> backgroundScanRequests = new ArrayList<String>();

    private BeaconFenceManager() {
    }

    public static BeaconFenceManager getInstance()
    {
        if (instance == null)
        {
            synchronized (BeaconFenceManager.class)
            {
                instance = new BeaconFenceManager();
            }
        }

        return instance;
    }

    /**
     * Read from the account config on every call, so turning beacons off in the config makes most
     * methods here return early.
     */
    public static boolean isEnabled()
    {
        return AccountManager.getInstance().getConfig().isBeaconEnabled();
    }

    /**
     * Acts only when beacons are enabled and Bluetooth is off. BluetoothStateReceiver clears
     * bluetoothEnabled before calling, so a turn-off reaches the body. Each fence ends in status
     * 0, then reset(false) stops monitoring and clears labels, tracked names and regions but keeps
     * the fences, so they can be rebuilt when Bluetooth comes back.
     */
    final synchronized void exitAllFences()
    {
        if (! isEnabled() || bluetoothEnabled)
        {
            return;
        }

        if (fences != null)
        {
            for (Map.Entry<String, BeaconFence> entry : fences.entrySet())
            {
                BeaconFence fence = entry.getValue();
                // Only fences in status 1, the entered state that describeActiveFenceIds reports,
                // get an exit report. Because every fence is then set to 0, a second call sends no
                // duplicate exits.
                if (fence.getFenceStatus() == 1)
                {
                    BeaconEventReporter.getInstance().reportExit(fence);
                }
                fence.setFenceStatus(0);
            }
        }

        reset(false);
    }

    /**
     * With fromJSClear true the fences are emptied as well; with false they survive. Monitoring is
     * stopped first because stopMonitoringAll walks regions to find the AltBeacon regions, and
     * clearing regions first would leave them monitored.
     */
    private void reset(boolean fromJSClear)
    {
        if(!isEnabled())
        {
            return;
        }

        // Stop all monitoring
        stopMonitoringAll();

        // fences
        if (fromJSClear)
        {
            if (fences != null)
            {
                fences.clear();
            }
            // Any caller still holding the old map from getFences sees it emptied by the clear
            // above, not the new map.
            fences = new HashMap<String, BeaconFence>();
        }

        if (labelToFenceId != null) { labelToFenceId.clear(); }
        labelToFenceId = new HashMap<String, Integer>();

        if (trackedNames != null) { trackedNames.clear(); }
        trackedNames = new ArrayList<String>();

        // regions
        if (regions != null) { regions.clear(); }

        // Saved after the clearing so the persisted beacon state matches memory.
        StatePersister.getInstance().saveBeacons();
    }

    /**
     * Uses the application-wide AltBeacon manager and adds the parser for the iBeacon layout. Its
     * identifiers id1, id2 and id3 are what matchesBeacon reads as UUID, major and minor.
     */
    private void configureBeaconManager()
    {
        beaconManager = BeaconManager.getInstanceForApplication(CalrerenCore.getInstance().getContext());

        // Detect the iBeacon protocol
        beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24,d:25-25"));

        // Value in milliseconds; the same 5000 is restored by removeBackgroundScanRequest when the
        // last fast-scan request ends.
        beaconManager.setBackgroundScanPeriod(5000);

        // The region exit period (milliseconds) is 10000 while the app is resumed and 20000
        // otherwise.
        if (CalrerenCore.getInstance().isResumed())
        {
            BeaconManager.setRegionExitPeriod(10000);
        }
        else
        {
            BeaconManager.setRegionExitPeriod(20000);
        }
    }

    /**
     * Runs after updateFences has re-validated the fences that were resent; whatever is still
     * invalid is removed here.
     */
    private void removeInvalidFences() {
        // Keys are gathered first and removed after the loop, because removing from the HashMap
        // while iterating its entry set would throw ConcurrentModificationException.
        ArrayList<String> invalidFences = new ArrayList<String>();
        if (fences != null)
        {
            Iterator<Map.Entry<String, BeaconFence>> iterator = fences.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry pair = (Map.Entry) iterator.next();
                BeaconFence fence = (BeaconFence) pair.getValue();
                if (!fence.isValid())
                {
                    invalidFences.add((String)pair.getKey());

                    // See if there are no more valid fences with this UUID, and stop monitoring
                    boolean doStopMR = true;
                    // The monitored region of the invalid fence is kept if any other valid fence
                    // has the same UUID. Example: fences A and B both use UUID U and only A is
                    // invalid, so U keeps being monitored. The loop stops at the first such match.
                    Iterator<Map.Entry<String, BeaconFence>> iterator2 = fences.entrySet().iterator();
                    while (iterator2.hasNext() && doStopMR) {
                        Map.Entry pair2 = iterator2.next();
                        BeaconFence fence2 = (BeaconFence) pair2.getValue();
                        if (fence2.isValid() && fence2 != fence) {
                            doStopMR = !Helpers.textEquals(fence2.getUuid(), fence.getUuid(), false);
                        }
                    }
                    if (doStopMR) {
                        // stopMonitoringRegion matches this identifier against the keys of
                        // regions, which are fence UUIDs.
                        stopMonitoringRegion(fence.getBeaconRegionIdentifier());
                    }
                }
            }

            for (String loc : invalidFences) {
                fences.remove(loc);
            }
        }
    }

    /**
     * Linear scan, because fences is keyed by beacon identifier rather than fence ID. Returns the
     * first fence with that ID, or null when none has it or fences is null.
     */
    private BeaconFence fenceById(int fenceId)
    {
        if (fences != null)
        {
            Iterator<Map.Entry<String, BeaconFence>> iterator = fences.entrySet().iterator();
            while (iterator.hasNext())
            {
                Map.Entry pair = (Map.Entry) iterator.next();
                if (((BeaconFence)pair.getValue()).getFenceId() == fenceId)
                {
                    return (BeaconFence) pair.getValue();
                }
            }
        }
        return null;
    }

    // For use when fences are updated, so we can stop monitoring those newly no longer applicable/active
    private void stopMonitoringReplacedFences(ArrayList<BeaconFence> replacedFences)
    {
        // Nothing to do when no fence was replaced in this update.
        if (fences == null || replacedFences.size() == 0)
        {
            return;
        }

        // For each old/replaced fence, see if it has the same UUID as any currently valid fence, and if not,
        // stop monitoring it.
        for (BeaconFence oldFence : replacedFences)
        {
            // Stays true only if no valid fence in the merged map shares the old fence's UUID; the
            // scan stops at the first one that does.
            boolean doStopMonitoring = true;
            Iterator<Map.Entry<String, BeaconFence>> iterator = fences.entrySet().iterator();
            while (iterator.hasNext() && doStopMonitoring)
            {
                Map.Entry currentFencePair = iterator.next();
                BeaconFence currentFence = (BeaconFence) currentFencePair.getValue();
                if (currentFence.isValid() && Helpers.textEquals(currentFence.getUuid(), oldFence.uuid, false))
                {
                    doStopMonitoring = false;
                }
            }

            if (doStopMonitoring)
            {
                stopMonitoringRegion(oldFence.getBeaconRegionIdentifier());
            }
        }
    }

    /**
     * fences must already be non-null; updateFences creates it before calling this.
     */
    private void putFence(String fenceKey, BeaconFence fence)
    {
        fences.put(fenceKey, fence);
    }

    /**
     * With testFences true, regions is cleared so the trackers are rebuilt from the current
     * fences. With false, existing trackers, and any state they hold, are kept and only UUIDs
     * without a tracker are added.
     */
    void rebuildRegions(boolean testFences) {

        if(!isEnabled())
        {
            return;
        }

        if (testFences && regions != null) { regions.clear(); }
        else if (regions == null) { regions = new HashMap<String, BeaconRegionTracker>();}
        if (fences != null && fences.size() != 0)
        {
            Iterator<Map.Entry<String, BeaconFence>> iterator = fences.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry pair = (Map.Entry) iterator.next();
                BeaconFence fence = (BeaconFence) pair.getValue();
                // Build a region for this UUID, if not already existing
                if (!regions.containsKey(fence.getUuid()))
                {
                    // The tracker's fenceKey and the region's unique ID are both the fence UUID,
                    // which is how findRegionWrapper and BeaconRangeListener later match callbacks
                    // back to trackers.
                    BeaconRegionTracker tracker = new BeaconRegionTracker();
                    tracker.fenceKey = fence.getUuid();

                    // Only make regions if beacons are enabled
                    if(isEnabled())
                    {
                        // Identifier.parse rejects a missing or malformed UUID. The tracker is
                        // still stored with a null region, and startMonitoringRegions skips it.
                        try
                        {
                            tracker.region = new org.altbeacon.beacon.Region(tracker.fenceKey, Identifier.parse(tracker.fenceKey), null, null);
                        }
                        catch (IllegalArgumentException | NullPointerException ex)
                        {
                        }
                    }
                    regions.put(tracker.fenceKey, tracker);
                }
            }
        }
    }

    /**
     * Because each region was built with its UUID as unique ID, matching that ID against the map
     * keys finds its tracker. Returns null for a null region or one not built here.
     */
    private BeaconRegionTracker findRegionWrapper(org.altbeacon.beacon.Region region)
    {
        if (regions != null && region != null)
        {
            String uniqueId = region.getUniqueId();
            Iterator<Map.Entry<String, BeaconRegionTracker>> iterator = regions.entrySet().iterator();
            while (iterator.hasNext())
            {
                Map.Entry<String, BeaconRegionTracker> pair = iterator.next();
                if (Helpers.textEquals(pair.getKey(), uniqueId, false))
                {
                    return pair.getValue();
                }
            }
        }
        return null;
    }

    /**
     * Only the first matching region is stopped, and a RemoteException from the service is
     * ignored. The tracker stays in regions.
     */
    private void stopMonitoringRegion(String uniqueId)
    {
        if (isEnabled() && regions != null)
        {
            Iterator<Map.Entry<String, BeaconRegionTracker>> iterator = regions.entrySet().iterator();
            while (iterator.hasNext())
            {
                Map.Entry<String, BeaconRegionTracker> pair = iterator.next();
                if (Helpers.textEquals(uniqueId, pair.getKey(), false))
                {
                    try { if (beaconManager != null) { beaconManager.stopMonitoringBeaconsInRegion(pair.getValue().region); } }
                    catch (RemoteException re) {}
                    return;
                }
            }
        }
    }

    /**
     * Requires beacons enabled and a regions map. Hands every non-null region to a
     * RegionBootstrap, and binds the beacon service only when the monitored set actually differs.
     */
    final void startMonitoringRegions()
    {
        if(!isEnabled() || regions == null)
        {
            return;
        }

        ArrayList<org.altbeacon.beacon.Region> rawRegions = new ArrayList<org.altbeacon.beacon.Region>();
        for (Map.Entry<String, BeaconRegionTracker> pair : regions.entrySet())
        {
            // Null regions from unparsable UUIDs are skipped here, so they do not count toward the
            // size comparison below.
            if (pair.getValue().region != null)
            {
                rawRegions.add(pair.getValue().region);
            }
        }

        // Quit early if no regions
        if (rawRegions.size() == 0) {
            // With no usable region, any earlier monitoring and bootstrap are shut down.
            stopMonitoringAll();
            return;
        }

        // Configure the beacon manager lazily if needed
        if (beaconManager == null)
        {
            // Covers calls that arrive before onActivityCreated has configured the manager.
            configureBeaconManager();
        }

        if (beaconManager != null)
        {
            // Counts as different unless the counts match and every new unique ID is already
            // monitored. Example: monitored {A, B} and new {A, C} have the same size, but C is
            // missing, so the regions are treated as different.
            boolean regionsAreDifferent = true;
            Collection<org.altbeacon.beacon.Region> currentRegions = beaconManager.getMonitoredRegions();
            if (currentRegions != null && currentRegions.size() == rawRegions.size())
            {
                regionsAreDifferent = false;

                // See if at least one region is new
                for (org.altbeacon.beacon.Region newRegion : rawRegions)
                {
                    boolean alreadyIn = false;
                    for (org.altbeacon.beacon.Region currentRegion : currentRegions)
                    {
                        if (Helpers.textEquals(newRegion.getUniqueId(), currentRegion.getUniqueId(), false))
                        {
                            alreadyIn = true;
                            break;
                        }
                    }
                    if (!alreadyIn)
                    {
                        regionsAreDifferent = true;
                        break;
                    }
                }
            }

            if (regionsAreDifferent || regionBootstrap == null)
            {
                // Binding triggers onBeaconServiceConnect, which installs the range notifier.
                regionBootstrap = new RegionBootstrap(this, rawRegions);
                beaconManager.bind(this);
            }
        }
    }

    /**
     * Stops every tracker's region, then disables and drops the bootstrap so the next
     * startMonitoringRegions builds a fresh one. Trackers stay in regions.
     */
    private void stopMonitoringAll()
    {
        if(!isEnabled())
        {
            return;
        }

        if (regions != null)
        {
            Iterator<Map.Entry<String, BeaconRegionTracker>> iterator = regions.entrySet().iterator();
            while (iterator.hasNext())
            {
                Map.Entry pair = (Map.Entry) iterator.next();
                BeaconRegionTracker region = (BeaconRegionTracker) pair.getValue();
                try { if (beaconManager != null) { beaconManager.stopMonitoringBeaconsInRegion(region.region); } }
                catch (RemoteException re) {}
            }
        }

        if (regionBootstrap != null)
        {
            regionBootstrap.disable();
            regionBootstrap = null;
        }
    }

    /**
     * Returns a fence by its UUID, major, and minor
     */
    final BeaconFence findFenceByBeacon(String uuid, int major, int minor)
    {
        // Returns the first fence that matches, or null when none matches or fences is null.
        if (fences != null)
        {
            Iterator<Map.Entry<String, BeaconFence>> iterator = fences.entrySet().iterator();
            while (iterator.hasNext())
            {
                Map.Entry<String, BeaconFence> pair = iterator.next();
                BeaconFence fence = pair.getValue();
                // UUID comparison uses Helpers.textEquals with false, as elsewhere in this
                // class. Major and minor must match exactly.
                if (Helpers.textEquals(uuid, fence.uuid, false) && fence.major == major && fence.minor == minor)
                {
                    return pair.getValue();
                }
            }
        }
        return null;
    }

    /**
     * Labels are stored lower-cased so findFenceByLabel is case-insensitive. Mapping the same
     * label again replaces its fence ID, and an empty label is skipped but the state is still
     * saved.
     */
    final void mapLabelToFenceId(int fenceId, String label) {
        if (labelToFenceId == null) { labelToFenceId = new HashMap<String, Integer>(); }
        if (StringUtils.isNotEmpty(label))
        {
            labelToFenceId.put(label.toLowerCase(), fenceId);
        }
        StatePersister.getInstance().saveLastBeacons();
    }

    final void removeLabel(String label)
    {
        if (labelToFenceId != null && StringUtils.isNotEmpty(label))
        {
            labelToFenceId.remove(label.toLowerCase());
        }
        StatePersister.getInstance().saveLastBeacons();
    }

    /**
     * Request IDs are deduplicated. While any request is held, the background scan runs 1100 ms
     * scans with no pause between them. If the manager is not configured yet, the request is
     * recorded but no rate is changed now.
     */
    final void addBackgroundScanRequest(String requestId)
    {
        if (requestId == null) { return; }

        if (! backgroundScanRequests.contains(requestId))
        {
            backgroundScanRequests.add(requestId);
        }

        if (beaconManager != null)
        {
            beaconManager.setBackgroundScanPeriod(1100);
            beaconManager.setBackgroundBetweenScanPeriod(0);
        }
    }

    /**
     * Removing an unknown ID changes nothing. Removing the last one restores 5000 ms scans with a
     * 300000 ms gap between them.
     */
    final void removeBackgroundScanRequest(String requestId)
    {
        if (requestId == null) { return; }

        backgroundScanRequests.remove(requestId);
        if (backgroundScanRequests.size() == 0 && beaconManager != null)
        {
            // No requests left, return to the slower background scan rate
            beaconManager.setBackgroundScanPeriod(5000);
            beaconManager.setBackgroundBetweenScanPeriod(300000);
        }
    }

    /**
     * Does nothing for a null region or an unconfigured manager. A RemoteException from the
     * service is swallowed, so a failed start is silent.
     */
    final void startRanging(org.altbeacon.beacon.Region region)
    {
        try
        {
            if (region != null && beaconManager != null) { beaconManager.startRangingBeaconsInRegion(region); }
        }
        catch (RemoteException ex)
        {
        }
    }

    final void stopRanging(org.altbeacon.beacon.Region region)
    {
        try
        {
            if (region != null && beaconManager != null) { beaconManager.stopRangingBeaconsInRegion(region); }
        }
        catch (RemoteException ex)
        {
        }
    }

    /**
     * Major and minor are parsed as decimal integers from id2 and id3. An identifier string that
     * is not a decimal number makes Integer.parseInt throw NumberFormatException to the caller.
     * Returns true at the first fence matching all three values.
     */
    final boolean matchesBeacon(Beacon beacon)
    {
        if (fences != null)
        {
            Iterator<Map.Entry<String, BeaconFence>> iterator = fences.entrySet().iterator();
            while (iterator.hasNext())
            {
                Map.Entry<String, BeaconFence> pair = iterator.next();
                BeaconFence fence = (BeaconFence) pair.getValue();
                if ((fence.major == Integer.parseInt(beacon.getId2().toString())) &&
                    (fence.minor == Integer.parseInt(beacon.getId3().toString())) &&
                    (Helpers.textEquals(beacon.getId1().toString(), fence.uuid, false)))
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns a fence by label
     */
    final BeaconFence findFenceByLabel(String label)
    {
        // Looks up the lower-cased label, then resolves the stored ID through fenceById. The
        // result is null for an empty or unknown label, or for an ID whose fence is gone.
        Integer fenceId = (labelToFenceId == null || !StringUtils.isNotEmpty(label)) ? null : labelToFenceId.get(label.toLowerCase());
        return (fenceId == null) ? null : fenceById(fenceId);
    }

    // Case-insensitive
    final void addTrackedName(String name)
    {
        // State is persisted only when the list actually changed.
        if (StringUtils.isNotEmpty(name))
        {
            name = name.toLowerCase();
            if (trackedNames != null && ! trackedNames.contains(name))
            {
                trackedNames.add(name);
                StatePersister.getInstance().saveFaultyExits();
            }
        }
    }

    final void removeTrackedName(String name)
    {
        if (StringUtils.isNotEmpty(name))
        {
            name = name.toLowerCase();
            if (trackedNames != null && trackedNames.contains(name))
            {
                trackedNames.remove(name);
                StatePersister.getInstance().saveFaultyExits();
            }
        }
    }

    /**
     *
     * @param name Case insensitive name of tracked label
     */
    final boolean isTracked(String name)
    {
        // Lower-cases the query to match the stored names; an empty name is never tracked.
        return StringUtils.isNotEmpty(name) && trackedNames != null && trackedNames.contains(name.toLowerCase());
    }

    // Consumer interface

    @Override
    public void onBeaconServiceConnect()
    {
        if (beaconManager == null)
        {
            return;
        }

        // Set only after the service connects, which follows the bind in startMonitoringRegions.
        // Ranging results then reach trackers through BeaconRangeListener.
        beaconManager.setRangeNotifier(new BeaconRangeListener(this));

    }

    @Override
    public Context getApplicationContext()
    {
        // The core's context serves as the application context for the beacon service binding.
        return CalrerenCore.getInstance().getContext();
    }

    /**
     * The bind hooks of BeaconConsumer bind the beacon service through the application context.
     */
    @Override
    public void unbindService(ServiceConnection serviceConnection) {
        getApplicationContext().unbindService(serviceConnection);
    }

    @Override
    public boolean bindService(Intent intent, ServiceConnection serviceConnection, int mode) {
        return getApplicationContext().bindService(intent, serviceConnection, mode);
    }

    // BootstrapNotifier interface
    @Override
    public void didEnterRegion(org.altbeacon.beacon.Region region)
    {
        // Region callbacks for regions not built by rebuildRegions are ignored.
        if (regions == null) { return; }

        BeaconRegionTracker tracker = findRegionWrapper(region);
        if (tracker != null)
        {
            tracker.onRegionEnter();
        }
    }

    @Override
    public void didExitRegion(org.altbeacon.beacon.Region region)
    {
        if (regions == null) { return; }

        BeaconRegionTracker tracker = findRegionWrapper(region);
        if (tracker != null)
        {
            tracker.onRegionExit();
        }
    }

    @Override
    public void didDetermineStateForRegion(int i, org.altbeacon.beacon.Region region)
    {
        // State values other than the two handled cases are ignored.
        BeaconRegionTracker tracker = findRegionWrapper(region);
        if (tracker != null)
        {
            switch(i)
            {
                case 0: // outside
                    tracker.pauseMonitoring();
                    break;

                case 1: // inside
                    tracker.refreshRegion();
                    break;
            }
        }
    }

    /**
     * Returns the live map, or null, so changes made through it affect this manager directly.
     */
    public final HashMap<String, BeaconFence> getFences()
    {
        return fences;
    }

    public final HashMap<String, Integer> getLabelMap()
    {
        return labelToFenceId;
    }

    public final ArrayList<String> getTrackedNames()
    {
        return trackedNames;
    }

    /**
     * The list is copied, and null gives an empty list. Entries are not lower-cased here, so
     * isTracked only finds entries that were already stored lower-case.
     */
    public final void setTrackedNames(ArrayList<String> names)
    {
        if (names != null)
        {
            trackedNames = new ArrayList<String>(names);
        }
        else
        {
            trackedNames = new ArrayList<String>();
        }
    }

    public final void setLabelMap(HashMap<String, Integer> names)
    {
        if (names != null) {
            labelToFenceId = new HashMap<String, Integer>(names);
        }
        else {
            labelToFenceId = new HashMap<String, Integer>();
        }
    }

    /**
     * Copies the map but not the fences in it, so fence objects stay shared with the caller's map.
     */
    public final void setFences(HashMap<String, BeaconFence> setfences)
    {
        if (setfences != null)
        {
            fences = new HashMap<String, BeaconFence>(setfences);
        }
        else
        {
            fences = new HashMap<String, BeaconFence>();
        }
    }

    /**
     * Merges a new fence list. Example: held fences K1 (UUID U) and K2 (UUID V), and an incoming
     * list with an unchanged K1 and a new K3 (UUID U). K1 is re-validated, K3 is added, and K2
     * stays invalid, so it is removed and region V stops, since no valid fence has V. Because K3
     * was added, regions are rebuilt.
     */
    public final void updateFences(JSONArray newFences)
    {
        if(!isEnabled() || newFences == null)
        {
            return;
        }

        if (fences == null) { fences = new HashMap<String, BeaconFence>(); }

        // Mark all existing beacon fences as invalid, since we received new beacon fences
        for (Map.Entry<String, BeaconFence> pair : fences.entrySet())
        {
            pair.getValue().setIsValid(false);
        }

        boolean somethingHasChanged = false;
        ArrayList<BeaconFence> replacedFences = new ArrayList<BeaconFence>();

        int length = newFences.size();

        for (int i = 0; i < length; ++i)
        {
            JSONObject fence = ExpressionValues.getMapAt(newFences, i);
            // Entries that are not JSON objects are skipped.
            if (fence == null) { continue; }
            BeaconFence newFence = new BeaconFence();
            // Every incoming fence starts in status 0 with fence type 2.
            newFence.setFenceStatus(0);
            newFence.setFenceType(2);

            newFence.setFenceId(ExpressionValues.getIntOrMinValue(fence, "id"));
            newFence.setLabel(ExpressionValues.getStringOrNull(fence, "label"));
            newFence.setTrigger(ExpressionValues.getStringOrNull(fence, "url"));
            newFence.setTtl(ExpressionValues.getIntOrMinValue(fence, "ttl"));
            newFence.setMajor(ExpressionValues.getIntOrMinValue(fence, "major"));
            newFence.setMinor(ExpressionValues.getIntOrMinValue(fence, "minor"));
            newFence.setUuid(ExpressionValues.getStringOrNull(fence, "uuid"));
            JSONObject position = ExpressionValues.getMap(fence, "position");
            if (position != null)
            {
                newFence.setPosition(GeoUtils.makePointWithLatLng(ExpressionValues.getDoubleOrNaN(position, "latitude") , ExpressionValues.getDoubleOrNaN(position, "longitude")));
            }
            // This identifier is the map key that decides whether the incoming fence replaces an
            // existing one.
            String fenceKey = newFence.getJgoBeaconIdentifier();

            BeaconFence oldFence = (fences == null) ? null : fences.get(fenceKey);
            if (oldFence != null)
            {
                // When equals reports no change, the old object is kept, so its current status,
                // such as being entered, survives the update.
                if (newFence.equals(oldFence))
                {
                    // No change needed
                    oldFence.setIsValid(true);
                    continue;
                }
                else
                {
                    // Track this for possibly stopping monitoring when in a region
                    replacedFences.add(oldFence);
                    // A changed fence replaces the old object, so its status restarts at 0.
                    newFence.setIsUpdated(true);
                }
            }

            newFence.setIsValid(true);

            putFence(fenceKey, newFence);
            somethingHasChanged = true;
        }

        // Runs even when nothing was added or changed, so fences missing from the new list are
        // always removed.
        removeInvalidFences();

        if (somethingHasChanged)
        {
            // If a UUID fence was replaced, and it is the only fence for this particular UUID,
            // then stop monitoring that region.
            stopMonitoringReplacedFences(replacedFences);
            replacedFences.clear();

            // A full rebuild, so the tracker set matches the UUIDs of the merged fences.
            rebuildRegions(true);

            // Force re-binding of beacon Service, to get these new fences
            if (CalrerenCore.getInstance().isResumed()) {
                startMonitoringRegions();
            }
        }

        // Persisted on every update that passes the early checks, whether or not anything changed.
        StatePersister.getInstance().saveBeacons();
    }

    // Lifecycle interface
    @Override
    public final void onActivityCreated()
    {
        // Requires beacons enabled and the core initialized, since the context and config come
        // from it.
        if(!isEnabled() || !CalrerenCore.getInstance().isInitialized())
        {
            return;
        }

        // Disable AltBeacon verbose logging
        LogManager.setVerboseLoggingEnabled(false);

        configureBeaconManager();

        // Adds a background BLE-scanning power saver
        new BackgroundPowerSaver(CalrerenCore.getInstance().getContext());

        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Bluetooth changes after this point are handled by BluetoothStateReceiver.
        CalrerenCore.getInstance().getContext().registerReceiver(bluetoothStateReceiver, filter);

        // The adapter is read only on the first call. On a device without Bluetooth the adapter is
        // null and bluetoothEnabled stays false.
        if (! bluetoothInitialized)
        {
            bluetoothInitialized = true;
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter != null)
            {
                bluetoothEnabled = bluetoothAdapter.isEnabled();
            }
        }
        // The current Bluetooth status is stored on every call, even when it was read earlier.
        AppSettings.getInstance().setBluetoothStatus(bluetoothEnabled);

        // With Bluetooth off, monitoring waits until BluetoothStateReceiver sees STATE_ON.
        if (bluetoothEnabled)
        {
            rebuildRegions(false);
            startMonitoringRegions();
        }
    }

    @Override
    public final void onAppCreated()
    {
        // No operation
    }

    @Override
    public final void onStart()
    {
        // No operation
    }

    @Override
    public final void onStop()
    {
        // No operation
    }

    /**
     * Stops ranging and resets each tracker first, while regions still holds them, then stops
     * monitoring. reset(true) then clears fences, labels, tracked names and regions, and saves the
     * empty state.
     */
    @Override
    public final void onReset()
    {
        if (! isEnabled())
        {
            return;
        }

        // Stop ranging if we are doing that
        if (regions != null)
        {
            Iterator<Map.Entry<String, BeaconRegionTracker>> iterator = regions.entrySet().iterator();
            while (iterator.hasNext())
            {
                Map.Entry pair = (Map.Entry) iterator.next();
                BeaconRegionTracker tracker = (BeaconRegionTracker) pair.getValue();
                stopRanging(tracker.region);
                tracker.reset();
            }
        }

        stopMonitoringAll();
        reset(true);
    }

    @Override
    public final void onPause()
    {
        // Uses the shorter exit period of 10000 ms while paused.
        BeaconManager.setRegionExitPeriod(10000);
    }

    @Override
    public final void onResume()
    {
        // Does nothing when beacons are disabled.
        if(!isEnabled())
        {
            return;
        }

        if (regions != null)
        {
            Map.Entry pair;
            // The update clause runs after the body has fetched pair, so each tracker gets
            // onAppForeground exactly once.
            for(Iterator iterator = this.regions.entrySet().iterator(); iterator.hasNext(); ((BeaconRegionTracker)pair.getValue()).onAppForeground())
            {
                pair = (Map.Entry)iterator.next();
            }

            // Set to 20000 ms only when regions exist.
            BeaconManager.setRegionExitPeriod(20000);
        }
    }

    /**
     * Unbinds the beacon service and stops listening for Bluetooth changes. A later
     * onActivityCreated registers the receiver again.
     */
    @Override
    public final void onTrimMemory()
    {
        if (beaconManager != null)
        {
            beaconManager.unbind(this);
        }

        try
        {
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered, which the catch absorbs.
            if (CalrerenCore.getInstance().isInitialized()) { CalrerenCore.getInstance().getContext().unregisterReceiver(bluetoothStateReceiver); }
        } catch (IllegalArgumentException x) {
            // Already unregistered
        }
    }

    @Override
    public final void onDestroy() {
        // No operation
    }

    /**
     * A login drops the previous user's beacon fences and regions; the next sync fetches the new
     * list.
     */
    public final void onLogin()
    {
        onReset();
    }

    // Comma-separated IDs of the fences currently entered
    public final String describeActiveFenceIds()
    {
        // Lists each fence in status 1, each ID followed by a comma, in HashMap order. Example:
        // fences 4 and 9 entered gives "4,9,". With none entered, or with fences null, the result
        // is "".
        if (fences == null) { return ""; }

        StringBuilder idCsv = new StringBuilder();
        for (Map.Entry<String, BeaconFence> entry : fences.entrySet())
        {
            BeaconFence fence = entry.getValue();
            if (fence.getFenceStatus() == 1)
            {
                idCsv.append(fence.getFenceId());
                idCsv.append(',');
            }
        }
        return idCsv.toString();
    }

    // Flattened map of label string to fence ID, for easy serialization.
    public final String describeLabelMap()
    {
        // Writes "label:id;" for each label whose fence still exists, so labels of removed fences
        // are left out. Example: "lobby:4;".
        if (labelToFenceId == null) { return ""; }

        StringBuilder buf = new StringBuilder();
        for (Map.Entry<String, Integer> pair : labelToFenceId.entrySet())
        {
            BeaconFence fence = fenceById(pair.getValue());
            if (fence != null)
            {
                buf.append(pair.getKey());
                buf.append(':');
                buf.append(fence.getFenceId());
                buf.append(';');
            }
        }
        return buf.toString();
    }

    // Flattened list of # of beacon fences and beacon fence regions, for easy serialization.
    public final String describeStats()
    {
        // Format is "beacon=" plus the fence count, then ";" and the region count. Example: 3
        // fences sharing 2 UUIDs gives "beacon=3;2". Empty when fences is null.
        if (fences == null) { return ""; }

        StringBuilder buf = new StringBuilder();
        buf.append("beacon=");
        buf.append(fences.size());
        buf.append(';');
        buf.append(regions == null ? 0 : regions.size());
        return buf.toString();
    }
}
