/*
 * Forwards AltBeacon ranging results to the BeaconRegionTracker whose fenceKey equals the ranged
 * region's unique ID, reading BeaconFenceManager's package-private regions map. The manager
 * installs it as range notifier once the beacon service connects.
 */
package com.calreren.sdk.location.beacon;

import com.calreren.sdk.media.Helpers;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.RangeNotifier;

/**
 * Basic wrapper class directing the range detection to our fence manager
 */
final class BeaconRangeListener implements RangeNotifier {

    private BeaconFenceManager manager;

    BeaconRangeListener(BeaconFenceManager beaconFenceManager)
    {
        manager = beaconFenceManager;
    }

    @Override
    public final void didRangeBeaconsInRegion(Collection<Beacon> beacons, org.altbeacon.beacon.Region region) {
        if (manager.regions == null) { return; }

        Iterator<Map.Entry<String, BeaconRegionTracker>> iterator = manager.regions.entrySet().iterator();
        while (iterator.hasNext())
        {
            Map.Entry<String, BeaconRegionTracker> pair = iterator.next();
            // Only the first matching tracker receives the beacons; results for regions missing
            // from the map are dropped.
            if (Helpers.textEquals(pair.getValue().fenceKey, region.getUniqueId(), false))
            {
                pair.getValue().onBeaconsRanged(beacons);
                return;
            }
        }
    }
}
