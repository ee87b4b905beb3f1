/*
 * Runs one fence check for a single location on a timer thread. Unless the check is forced, the
 * location must first pass LocationFilter's freshness test. It then compares the location with the
 * circle and polygon fences held by the FenceManager, reports enter and exit events through
 * FenceEventReporter, and tracks the nearest fence distance in miles. Results go into the
 * manager's package-private fields fenceEventFired, insideFence, hasFences and closestDistance,
 * which each check resets first. While the app is in background, the check ends by having the
 * manager schedule the next location poll, sooner when a fence is near or was just crossed.
 */
package com.calreren.sdk.location.fences;

import android.location.Location;
import android.os.SystemClock;

import com.calreren.sdk.fence.FenceEventReporter;
import com.calreren.sdk.geo.GeoUtils;
import com.calreren.sdk.infra.CalrerenCore;
import com.calreren.sdk.location.LocationFilter;
import com.calreren.sdk.location.LocationStatus;
import com.calreren.sdk.persistence.AppSettings;
import com.calreren.sdk.persistence.StatePersister;
import com.calreren.sdk.reporting.LogCategory;
import com.calreren.sdk.reporting.ReportManager;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimerTask;

final class FenceCheckTask extends TimerTask {
    /**
     * The manager whose fence map, geofencing client and result fields this task reads and
     * overwrites.
     */
    private FenceManager owner;
    private boolean forceUpdate;
    private Location location;
    /**
     * Poll attempt that produced the location: -1 for a normal poll, 0 for the quick follow-up
     * after a fence event, and 1 when FenceManager re-checks a stored location after a fence sync.
     */
    private int attempt;

    FenceCheckTask(FenceManager owner, boolean forceUpdate, Location location, int attempt) {
        this.owner         = owner;
        this.forceUpdate   = forceUpdate;
        this.location      = location;
        this.attempt       = attempt;
    }

    @Override
    public final void run() {
        boolean validate = forceUpdate;
        // in the case of forced reporting, we do not validate location
        if (!validate) {
            LocationFilter filter = LocationFilter.getInstance();
            if(filter.isFreshLocation(location)) {
                validate = true;
            }
        }

        if (!validate) {
            // The location failed the freshness test, so no fence is evaluated and the shared
            // result fields keep their previous values.
            LocationStatus.getInstance().isPollerPending();
            // even if the location is not valid, we force the next update
            if (!CalrerenCore.getInstance().isResumed()) {
                // 10 minutes for refetching
                long nextPollerTime = SystemClock.elapsedRealtime() + 10 * 60 * 1000L;
                // Attempt -1 makes the retry an ordinary poll, not a follow-up.
                owner.scheduleAlarm(nextPollerTime, -1);
            }
        } else {
            // Cleared before the loop so that values from an earlier check cannot leak into this
            // check's persistence and scheduling decisions.
            owner.fenceEventFired = false;
            owner.insideFence = false;
            owner.hasFences = false;
            owner.closestDistance = Double.MAX_VALUE;

            // With no fence map loaded, hasFences stays false and closestDistance stays at
            // Double.MAX_VALUE, which later selects the 4-hour delay.
            if (owner.fences != null) {
                double lat      = location.getLatitude();
                double lon      = location.getLongitude();

                GeoUtils geoPoint = GeoUtils.makePointWithLatLng(lat, lon);

                // One info map is shared by every enter or exit reported in this pass.
                String extra = AppSettings.getInstance().describeLocation(location);
                HashMap<String, String> fenceEventInfo = new HashMap<>();
                fenceEventInfo.put("location", lat + "," + lon);
                fenceEventInfo.put("location-extra", extra);

                StringBuilder buff = new StringBuilder();
                owner.hasFences = owner.fences.size() > 0;
                for (Map.Entry<String, Fence> entry : owner.fences.entrySet()) {
                    Fence fence = entry.getValue();

                    // fence event: 0 = none, 1 = enter, 2 = exit
                    int fenceEvent = 0;
                    // fence type: 0 = circle, 1 = polygon, 2 = beacon
                    switch (fence.type) {
                        case 0:
                            // circles are handled by the geofencing client while it is connected
                            if (owner.client != null && owner.client.isConnected()) {
                                // Skipping here also skips the distance step, so while the client
                                // is connected closestDistance reflects polygon fences only.
                                continue;
                            }
                            fenceEvent = ((CircleFence) fence).getFenceEventForLocation(lat, lon);
                            break;
                        case 1:
                            fenceEvent = ((PolygonFence) fence).getFenceEventForLocation(lat, lon);
                            break;
                        case 2:
                            // Beacon fences are left to the beacon code and affect neither events
                            // nor distance.
                            continue;
                    }

                    // status 1 = inside
                    if (fence.status == 1) {
                        owner.insideFence = true;
                    }

                    // The buffer is reused for each fence; the payload is key=value pairs joined
                    // by the fixed separator string, and the event pair is last.
                    buff.setLength(0);
                    buff.append("fence_id=").append(fence.fenceId).append("JGOFenceS");
                    buff.append("latitude=").append(lat).append("JGOFenceS");
                    buff.append("longitude=").append(lon).append("JGOFenceS");

                    buff.append("location-extra=").append(extra).append("JGOFenceS");
                    switch (fenceEvent) {
                        case 1:
                            buff.append("event=fence_enter");
                            owner.fenceEventFired = true;
                            FenceEventReporter.getInstance().reportEnter(
                                fence, buff.toString(), fenceEventInfo);
                            break;
                        case 2:
                            buff.append("event=fence_exit");
                            owner.fenceEventFired = true;
                            FenceEventReporter.getInstance().reportExit(
                                fence, buff.toString(), fenceEventInfo);
                            break;
                    }

                    double fenceDist = Double.MAX_VALUE;
                    switch (fence.type) {
                        case 0:
                            fenceDist = geoPoint.distanceToCircle_miles(((CircleFence)fence).getCircle());
                            break;
                        case 1:
                            fenceDist = geoPoint.distanceToPolygon_miles(((PolygonFence)fence).getPolygon());
                            break;
                        case 2:
                            continue;
                    }
                    // Running minimum over the evaluated fences; for example, polygons at 40 and
                    // 12 miles leave 12.
                    if (fenceDist < owner.closestDistance) {
                        owner.closestDistance = fenceDist;
                    }
                }
            }

            if (owner.insideFence || owner.fenceEventFired) {
                // persist fence states unless this is the initial (-1) attempt
                if(attempt >= 0) {
                    StatePersister.getInstance().saveFences();
                }
            }

            // Polls are scheduled only while the app is not resumed; in foreground, onResume
            // cancels the alarm instead.
            if (!CalrerenCore.getInstance().isResumed() && owner.fences != null) {
                long alarmDelta = 4 * 3600 * 1000L; // 4 hours

                // the closer the nearest fence (in miles), the sooner the next poll
                if (!owner.insideFence && !(owner.closestDistance < 10)) {
                    if (owner.closestDistance < 25) {
                        alarmDelta = 30 * 60 * 1000L; // 30 min
                    } else if (owner.closestDistance < 50) {
                        alarmDelta = 60 * 60 * 1000L;     // 60 min
                    } else if (owner.closestDistance < 75) {
                        alarmDelta = 90 * 60 * 1000L;     // 90  min
                    } else if (owner.closestDistance < 100) {
                        alarmDelta = 120 * 60 * 1000L;    // 120 min
                    }
                } else {
                    alarmDelta = 15 * 60 * 1000L; // 15 min
                }

                StringBuilder debug = new StringBuilder();
                debug.append("closest distance: ");
                if (owner.hasFences) {
                    debug.append(
                        String.format(Locale.US, "%.1f", owner.closestDistance));
                } else {
                    debug.append("n/a (no fences)");
                }
                debug.append(CalrerenCore.getInstance().isResumed() ? " [fg]" : " [bg]")
                     .append("->delay: ").append(alarmDelta);

                ReportManager.getInstance().logInfoSimple(LogCategory.DEBUG_LOCATION_INFO, debug.toString());

                // after a fence event, poll once more right away (attempt 0)
                if (owner.fenceEventFired) {
                    // After an event on a normal poll, attempt 0 re-polls almost at once to
                    // confirm the crossing. An event on attempt 0 or 1 falls back to the regular
                    // delay, so follow-ups cannot chain.
                    if (attempt == -1) {
                        // The immediate alarm
                        owner.scheduleAlarm(SystemClock.elapsedRealtime() + 1000,
                            attempt + 1);
                    } else {
                        owner.scheduleAlarm(SystemClock.elapsedRealtime() + alarmDelta, -1);
                    }
                } else {
                    // Normal update
                    owner.scheduleAlarm(SystemClock.elapsedRealtime() + alarmDelta, -1);
                }
            }
        }
    }
}
