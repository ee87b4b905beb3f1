/*
 * Keeps the app's circle and polygon fences and drives fence detection in two ways. Up to 100
 * nearby fences are registered as circular geofences with the Google Play services geofencing
 * client; polygons are registered by their smallest enclosing circle. While the app is in
 * background, AlarmManager location polls are also scheduled. updateFencesFromJson merges each
 * server list into the map, saves it and re-registers. Polled locations enter through
 * handleLocationUpdate2, which runs a FenceCheckTask that writes this class's package-private
 * result fields and calls scheduleAlarm to plan the next poll. Geofences can only be added once
 * the client is connected, so registration that finds the client disconnected starts a connection
 * and is finished by onConnected.
 */
package com.calreren.sdk.location.fences;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.NonNull;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.calreren.sdk.config.AccountManager;
import com.calreren.sdk.expression.ExpressionValues;
import com.calreren.sdk.fence.FenceEventReporter;
import com.calreren.sdk.geo.GeoCircle;
import com.calreren.sdk.geo.Polygon;
import com.calreren.sdk.geo.GeoUtils;
import com.calreren.sdk.infra.CalrerenCore;
import com.calreren.sdk.infra.Lifecycle;
import com.calreren.sdk.location.LocationStatus;
import com.calreren.sdk.location.beacon.BeaconFenceManager;
import com.calreren.sdk.location.poller.LocationPoller;
import com.calreren.sdk.location.poller.LocationReceiver;
import com.calreren.sdk.location.poller.PollRequest;
import com.calreren.sdk.media.CommonUtils;
import com.calreren.sdk.media.StringUtils;
import com.calreren.sdk.persistence.AppSettings;
import com.calreren.sdk.persistence.StatePersister;
import com.calreren.sdk.reporting.LogCategory;
import com.calreren.sdk.reporting.ReportManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;

import org.json.simple.JSONArray;

public class FenceManager implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, ResultCallback<Status>, Lifecycle {
    private static final String TAG = FenceManager.class.getSimpleName();

    /**
     * Single shared instance, created on first getInstance call.
     */
    private static FenceManager instance = null;

    /**
     * Package-private so FenceCheckTask can skip circle fences while this client is connected and
     * handling them.
     */
    GoogleApiClient client;
    /**
     * Cached by getGeofenceIntent; onAppCreated clears it so the next use builds a new one.
     */
    private PendingIntent geofenceIntent;
    /**
     * These result fields are overwritten by each FenceCheckTask run; closestDistance is in miles.
     */
    boolean fenceEventFired = false;
    boolean hasFences = false;
    boolean insideFence = false;
    double closestDistance = Double.MAX_VALUE;

    /**
     * Keyed by Integer.toString(fenceId), the same form used for geofence request ids.
     */
    HashMap<String, Fence> fences;

    public static FenceManager getInstance() {
        if (instance == null) {
            synchronized (FenceManager.class) {
                instance = new FenceManager();
            }
        }

        return instance;
    }

    private FenceManager() {
    }

    @Override
    public final void onAppCreated() {
        connectClient();
        // Dropping the cached intent makes getGeofenceIntent build a fresh one for this process.
        geofenceIntent = null;
    }

    @Override
    public final void onReset() {
        // setFences turns null into an empty map, so fences is empty, not null, after a reset, and
        // the empty list is then persisted.
        setFences((HashMap<String, Fence>)null);
        StatePersister.getInstance().saveFences();
    }

    /**
     * A login drops the previous user's fences and their geofences; the next sync fetches the new
     * list.
     */
    public final synchronized void onLogin() {
        // Removal goes through the shared geofence PendingIntent, so every geofence this manager
        // registered is dropped, whatever the fence map holds.
        removeGeofences();
        onReset();
    }

    @Override
    public final void onStop() {
        // Going to background starts the poll cycle, as scheduleNextUpdate acts only while the app
        // is not resumed.
        scheduleNextUpdate();
    }

    public final synchronized void onLocationDisabled() {
        // Without location the geofences can no longer fire, so they are removed and every fence
        // currently marked inside is reported as exited.
        removeGeofences();

        HashMap<String, Fence> fences = getFences();
        if (fences != null) {
            HashMap<String, String> fenceEventInfo = new HashMap<>();
            fenceEventInfo.put("reason", "location_disabled");

            StringBuilder buff = new StringBuilder();
            for (Map.Entry<String, Fence> entry : fences.entrySet()) {
                Fence fence = entry.getValue();
                // status 1 = inside, 0 = outside
                if (fence.status == 1) {
                    fence.status = 0;

                    buff.setLength(0);
                    buff.append("fence_id=")
                        .append(fence.fenceId)
                        .append("JGOFenceS").append("event=fence_exit");
                    // Each synthetic exit carries the reason location_disabled and, unlike a real
                    // check, no coordinates.
                    FenceEventReporter.getInstance().reportExit(
                        fence, buff.toString(), fenceEventInfo);
                }
            }

            // Saving and rescheduling happen only when a fence map exists.
            StatePersister.getInstance().saveFences();
            scheduleNextUpdate();
        }
    }

    @Override
    public final void onActivityCreated() {

    }

    @Override
    public final void onDestroy() {

    }

    @Override
    public final void onPause() {

    }

    @Override
    public final void onStart() {

    }

    @Override
    public final void onResume() {
        // In foreground no background poll is wanted; scheduleNextUpdate resumes polling on
        // onStop.
        cancelAlarm();
    }

    @Override
    public final void onTrimMemory() {
        if (client != null) {
            // After a disconnect, the next registerGeofences sees the client is not connected and
            // starts a new connection.
            client.disconnect();
        }
    }

    /**
     * triggerAt is on the SystemClock.elapsedRealtime() clock, matching ELAPSED_REALTIME_WAKEUP.
     * attempt travels to the poller as the evaluation count and returns with the polled location.
     * Any pending alarm is cancelled first, so at most one poll alarm is scheduled at a time.
     */
    final void scheduleAlarm(final long triggerAt, int attempt) {
        cancelAlarm();
        if(!CalrerenCore.getInstance().isInitialized()) {
            return;
        }
        Context context = CalrerenCore.getInstance().getContext();
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Bundle bundle = new Bundle();
        // The bundle given to PollRequest becomes the extras of the LocationPoller broadcast, so
        // the poller receives these settings.
        PollRequest metadata = new PollRequest(bundle);
        {
            metadata.setIntent(new Intent(context, LocationReceiver.class));
            metadata.setProviders(new String[]{
                    LocationManager.GPS_PROVIDER,
                    LocationManager.NETWORK_PROVIDER});
            metadata.setEvaluationCount(attempt);
            // The poller is given 120000 ms, two minutes, to get a fix from GPS or network.
            metadata.setTimeout(120000L);
        }

        Intent intent = new Intent(context, LocationPoller.class);
        intent.putExtras(bundle);
        // Request code 0 on the same component means the PendingIntent matches any earlier alarm
        // intent, so cancelAlarm can remove it; its extras are replaced with this attempt's.
        alarmIntent = PendingIntent.getBroadcast(context, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The alarm fires 1000 ms after triggerAt; a request for 1 s from now fires after about 2
        // s.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt + 1000, alarmIntent);
        // Recorded so scheduleNextUpdate knows a poll is outstanding.
        LocationStatus.getInstance().setPollerPending(true);
    }

    private AlarmManager alarmManager = null;
    private PendingIntent alarmIntent = null;

    /**
     * Nothing happens until scheduleAlarm has created alarmIntent. The AlarmManager is fetched
     * again if missing, and the pending flag is cleared only when a cancel is actually issued.
     */
    private void cancelAlarm() {
        if(alarmIntent != null) {
            if(alarmManager == null && CalrerenCore.getInstance().isInitialized()) {
                alarmManager = (AlarmManager)
                    CalrerenCore.getInstance().getContext().getSystemService(Context.ALARM_SERVICE);
            }
            if(alarmManager != null) {
                alarmManager.cancel(alarmIntent);
                LocationStatus.getInstance().setPollerPending(false);
            }
        }
    }

    /**
     * A disconnected client only triggers connectClient; the registration then runs again from
     * onConnected once the connection is up.
     */
    private void registerGeofences() {
        if(!CalrerenCore.getInstance().isInitialized()) {
            return;
        }
        if (client == null || !client.isConnected()) {
            connectClient();
            return;
        }

        final HashMap<String, Fence> fences = getFences();
        if (fences == null || fences.size() == 0) {
            return;
        }

        try {
            GeofencingRequest geofencingRequest = null;
            if (CalrerenCore.getInstance().isInitialized()) {
                GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
                // initial trigger: enter
                builder.setInitialTrigger(1);

                ArrayList<Geofence> geofences = new ArrayList<>();

                // Up to 100 fence ids, chosen by getClosestFenceIds.
                ArrayList<Integer> closestFences = getClosestFenceIds();
                ReportManager.getInstance().logInfoSimple(LogCategory.DEBUG_LOCATION_INFO, "closests fences: " + closestFences);
                for (Integer fenceId : closestFences) {
                    Fence fence = getFence(Integer.toString(fenceId));
                    if (fence != null) {

                        GeoCircle circle = null;
                        // Polygons are registered by their smallest enclosing circle, so the
                        // geofence can fire before the device is inside the polygon;
                        // FenceCheckTask's exact containment test decides the event.
                        if (fence.type == 0) {
                            circle = ((CircleFence) fence).circle;
                        } else if (fence.type == 1) {
                            if (((PolygonFence) fence).polygon != null
                                && ((PolygonFence) fence).polygon.getSmallestEnclosingCircle() != null) {
                                circle = ((PolygonFence) fence).polygon.getSmallestEnclosingCircle();
                            }
                        }

                        if (circle != null) {
                            // never expires, enter and exit transitions
                            geofences.add(new Geofence.Builder()
                                .setRequestId(Integer.toString(fenceId))
                                .setCircularRegion(circle.center.getLatitude(), circle.center.getLongitude(), (float) circle.radius)
                                .setExpirationDuration(-1L)
                                .setTransitionTypes(3)
                                .build());
                        }
                    }
                }
                // When no fence yields a circle, no request is sent.
                if (geofences.size() == 0) {
                    geofencingRequest = null;
                } else {
                    builder.addGeofences(geofences);
                    geofencingRequest = builder.build();
                }
            }

            if (geofencingRequest != null) {
                // The result goes to onResult, which ignores it.
                LocationServices.GeofencingApi.addGeofences(client, geofencingRequest, getGeofenceIntent()).setResultCallback(this);
            }
        } catch (SecurityException e) {/* location permission missing: ignored */}

    }

    private void removeGeofences() {
        if(!CalrerenCore.getInstance().isInitialized()) {
            return;
        }
        // With no connected client nothing is removed.
        if (client != null && client.isConnected()) {
            LocationServices.GeofencingApi.removeGeofences(client, getGeofenceIntent()).setResultCallback(this);
        }
    }

    // client, after connected
    @Override
    public void onConnected(Bundle connectionHint) {
        registerGeofences();
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult result) {
    }

    @Override
    public void onResult(@NonNull Status status) {
    }

    /**
     * Returns without a client when Play services are missing. Each successful call builds a new
     * client, and connect() is asynchronous, so geofences are added later in onConnected.
     */
    private synchronized void connectClient() {
        if (!CalrerenCore.getInstance().isInitialized()) {
            return;
        }

        final GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        final Context context = CalrerenCore.getInstance().getContext();

        int code = availability.isGooglePlayServicesAvailable(context);
        if (code != ConnectionResult.SUCCESS) {
            if (availability.isUserResolvableError(code)) {
                ReportManager.getInstance().logInfoSimple(LogCategory.DEBUG_FENCE_INFO, "GooglePlayService is not available, but isUserResolvable");
            } else {
                ReportManager.getInstance().logInfoSimple(LogCategory.DEBUG_FENCE_INFO, "GooglePlayService is not available");
            }
            return;
        }

        client = new GoogleApiClient.Builder(context)
            .addConnectionCallbacks((GoogleApiClient.ConnectionCallbacks)this)
            .addOnConnectionFailedListener((GoogleApiClient.OnConnectionFailedListener)this)
            .addApi(LocationServices.API)
            .build();
        // in on OnConnected do the work (register geofences)
        client.connect();
    }

    /**
     * Without a stored location, circles are taken first in map order up to 100, then polygons
     * that have an enclosing circle fill the remaining places; with 150 circles, no polygon is
     * taken. With a location, each circle, or polygon enclosing circle, gets a distance in meters,
     * which is also stored on the fence. Ids are then taken in the order
     * CommonUtils.sortMapByValue returns, up to 100.
     */
    private ArrayList<Integer> getClosestFenceIds() {
        ArrayList<Integer> closests = new ArrayList<>();

        if (fences == null || fences.isEmpty()) {
            return closests;
        }
        if (!AppSettings.getInstance().hasLocation()) {
            for (Fence fence : fences.values()) {
                if (fence.type != 0) {
                    continue;
                }
                closests.add(fence.fenceId);
                if (closests.size() == 100) {
                    break;
                }
            }
            for (Fence fence : fences.values()) {
                if (fence.type == 1 && closests.size() < 100) {
                    PolygonFence polyFence = (PolygonFence) fence;
                    if (polyFence.polygon == null
                        || polyFence.polygon.getSmallestEnclosingCircle() == null) {
                        continue;
                    }
                    closests.add(polyFence.fenceId);
                    if (closests.size() == 100) {
                        break;
                    }
                }
            }
        } else {
            GeoUtils currentLocation = GeoUtils.makePointWithLatLng(AppSettings.getInstance().getGpsLatitude(), AppSettings.getInstance().getGpsLongitude());
            Map<Integer, Double> map = new HashMap<>();
            for (Fence fence : fences.values()) {
                // NaN marks fences with no usable geometry, such as a circle fence without a
                // circle or a beacon fence; they are left out of the ranking.
                double dist = Double.NaN;
                switch (fence.type) {
                    case 0:
                        CircleFence circleFence = (CircleFence) fence;
                        if (circleFence.circle != null) {
                            dist = currentLocation.distanceToCircle_meters(circleFence.circle);
                        }
                        break;
                    case 1:
                        PolygonFence polyFence = (PolygonFence)fence;
                        if (polyFence.polygon == null || polyFence.polygon.getSmallestEnclosingCircle() == null) {
                            continue;
                        }
                        dist = currentLocation.distanceToCircle_meters(polyFence.polygon.getSmallestEnclosingCircle());
                        break;
                }
                if (!Double.isNaN(dist)) {
                    fence.distanceToCurrentLocation = dist;
                    map.put(fence.fenceId, dist);
                }
            }
            Map<Integer, Double> result = CommonUtils.sortMapByValue(map);
            for (Map.Entry<Integer, Double> entry : result.entrySet()) {
                closests.add(entry.getKey());
                if (closests.size() == 100) {
                    break;
                }
            }
        }

        return closests;
    }

    /**
     * Built once and cached. It returns null before the SDK is initialized.
     */
    private PendingIntent getGeofenceIntent() {
        if (geofenceIntent != null) {
            return geofenceIntent;
        }

        if (!CalrerenCore.getInstance().isInitialized()) {
            return null;
        }

        final Context context = CalrerenCore.getInstance().getContext();

        // FLAG_MUTABLE lets the geofencing service add the transition details to the intent it
        // sends to the transition service.
        geofenceIntent = PendingIntent.getService(
            context,
            0,
            new Intent(context, JGOFenceTransitionsIntentService.class),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        return geofenceIntent;
    }

    public final HashMap<String, Fence> getFences() {
        return fences;
    }

    /**
     * Returns null when the map is missing or the id is empty; ids are decimal strings such as
     * "42".
     */
    final Fence getFence(String fenceId) {
        Fence fence = null;
        if (this.fences != null && StringUtils.isNotEmpty(fenceId)) {
            fence = fences.get(fenceId);
        }

        return fence;
    }

    /**
     * Entry point for polled locations. A null location is only logged before the check is queued.
     * A missing fence map is reloaded from storage first. The check itself runs on a new Timer
     * thread after 100 ms.
     */
    public final void handleLocationUpdate2(Location loc, int attempt, boolean isForcedReport) {
        if (loc == null) {
            ReportManager.getInstance().logError(LogCategory.DEBUG_LOCATION_INFO, "validating a null location...");
        }

        if (fences == null) {
            ReportManager.getInstance().logError(LogCategory.DEBUG_LOCATION_INFO, "fences object is null");
            StatePersister.getInstance().loadFences2("handleLocationUpdate()");
        }

        // Each call creates its own Timer, so separate checks may run on separate threads against
        // the same fields.
        new Timer().schedule(new FenceCheckTask(this, isForcedReport, loc, attempt), 100);
    }

    /**
     * If a poll is already pending, the new alarm is set for now and fires about 1 s later;
     * otherwise the delay is 600000 ms, ten minutes.
     */
    public final void scheduleNextUpdate() {
        // the poller alarm is only set while the app is in background
        if (!CalrerenCore.getInstance().isResumed()) {
            scheduleAlarm(SystemClock.elapsedRealtime() + (
                LocationStatus.getInstance().isPollerPending() ? 0 : 10 * 60*1000), -1);
        }
    }

    /**
     * The map is always replaced by a new HashMap, whose entries are the same Fence objects, so
     * later changes to the caller's map do not affect it. Null or empty input leaves an empty map,
     * never null.
     */
    public final void setFences(HashMap<String, Fence> newFences) {
        if (newFences != null && newFences.size() > 0) {
            fences = new HashMap<>(newFences);
        } else {
            fences = new HashMap<>();
            ReportManager.getInstance().logInfoSimple(LogCategory.DEBUG_FENCE_INFO, "has NO fences");
        }
    }

    /**
     * Merges a server list into fences. Every fence is first marked invalid, and each incoming
     * fence then sets isValid on its entry. Unchanged fences keep their status; new or changed
     * ones replace the entry with status 0 and isUpdated true. Fences missing from the JSON are
     * removed.
     */
    public final void updateFencesFromJson(org.json.simple.JSONObject json) {
        if(json == null)
            return;

        // Clearing isValid first lets the removal pass drop every fence the server no longer
        // lists.
        for (Map.Entry<String, Fence> entry : fences.entrySet()) {
            Fence fence = entry.getValue();
            fence.setIsValid(false);
        }

        if (AccountManager.getInstance().getConfig().isLocationEnabled()) {
            JSONArray circleArray = ExpressionValues.getList(json, "circles");
            if (circleArray == null) {
                // A response without a circles key removes all registered geofences, but the
                // polygons are still merged below.
                removeGeofences();
            } else {
                for (int i = 0, len = circleArray.size(); i < len; i++) {
                    org.json.simple.JSONObject entry = ExpressionValues.getMapAt(circleArray, i);
                    if (entry == null) {
                        continue;
                    }

                    org.json.simple.JSONObject center = ExpressionValues.getMap(entry, "center");
                    if (center == null) {
                        // A circle without a center is skipped and stays invalid, so an earlier
                        // version with the same id is removed.
                        continue;
                    }

                    double radius = ExpressionValues.getDoubleOrNaN(entry, "radius");
                    GeoUtils geoCenter = GeoUtils.makePointWithLatLng(
                        ExpressionValues.getDoubleOrNaN(center, "latitude"),
                        ExpressionValues.getDoubleOrNaN(center, "longitude"));

                    // Missing radius or coordinates become NaN rather than stopping the parse.
                    GeoCircle circle = new GeoCircle(geoCenter, radius);
                    CircleFence circleFence = new CircleFence(circle);

                    circleFence.status = 0;
                    circleFence.type = 0;
                    circleFence.fenceId  = ExpressionValues.getIntOrMinValue(entry, "fence_id");
                    circleFence.label    = ExpressionValues.getStringOrNull(entry, "label");
                    circleFence.trigger  = ExpressionValues.getStringOrNull(entry, "url");
                    circleFence.ttl      = ExpressionValues.getIntOrMinValue(entry, "ttl");

                    String fenceId = Integer.toString(circleFence.fenceId);
                    Fence currentFence = fences.get(fenceId);
                    if (currentFence != null) {
                        if (currentFence.type == 0
                            && circleFence.equals((CircleFence)currentFence)) {
                            currentFence.isValid = true;
                            continue;
                        }
                    }

                    circleFence.isUpdated = true;
                    circleFence.isValid = true;
                    fences.put(fenceId, circleFence);
                }
            }

            JSONArray polyArray = ExpressionValues.getList(json, "polys");
            if (polyArray != null) {
                for (int i = 0, len = polyArray.size(); i < len; i++) {
                    org.json.simple.JSONObject fenceMap = ExpressionValues.getMapAt(polyArray, i);
                    if (fenceMap == null) {
                        continue;
                    }

                    PolygonFence polyFence = new PolygonFence();
                    polyFence.status = 0;
                    polyFence.type = 1;
                    polyFence.fenceId = ExpressionValues.getIntOrMinValue(fenceMap, "fence_id");
                    polyFence.label = ExpressionValues.getStringOrNull(fenceMap, "label");
                    polyFence.trigger = ExpressionValues.getStringOrNull(fenceMap, "url");
                    polyFence.ttl = ExpressionValues.getIntOrMinValue(fenceMap, "ttl");

                    Polygon polygon = new Polygon();
                    JSONArray pointArray = ExpressionValues.getList(fenceMap, "points");
                    if (pointArray != null) {
                        for (int j = 0, lenj = pointArray.size(); j < lenj; j++) {
                            org.json.simple.JSONObject pointMap = ExpressionValues.getMapAt(pointArray, j);
                            if (pointMap == null) {
                                continue;
                            }

                            double lat = ExpressionValues.getDoubleOrNaN(pointMap, "latitude");
                            double lon = ExpressionValues.getDoubleOrNaN(pointMap, "longitude");

                            GeoUtils point = GeoUtils.makePointWithLatLng(lat, lon);
                            polygon.addPoint(point);
                        }
                    }
                    // The enclosing circle is built before the equality check and before
                    // registration, both of which rely on it.
                    polygon.constructEnclosingCircle();
                    polyFence.setPolygon(polygon);

                    String fenceId = Integer.toString(polyFence.fenceId);
                    Fence currentFence = fences.get(fenceId);
                    if (currentFence != null) {
                        if (currentFence.type == 1
                            && polyFence.equals((PolygonFence)currentFence)) {
                            currentFence.isValid = true;
                            continue;
                        }
                    }

                    polyFence.isUpdated = true;
                    polyFence.isValid = true;
                    fences.put(fenceId, polyFence);
                }
            }

            // the server's list replaces the previous one
            for (Iterator<Fence> it = fences.values().iterator(); it.hasNext(); ) {
                if (!it.next().isValid) {
                    it.remove();
                }
            }

            // Saved after removal so the stored list matches the server list.
            StatePersister.getInstance().saveFences();

            ReportManager.getInstance().logInfoSimple(
                LogCategory.DEBUG_FENCE_INFO,
                "#fences: " +
                    (circleArray != null ? circleArray.size() : 0) + " circles / " +
                    (polyArray != null ? polyArray.size() : 0) + " polys");

            // Registers the merged set, connecting the client first if needed.
            registerGeofences();
        }

        // Beacon fences are passed on even when location is disabled in the account config.
        BeaconFenceManager.getInstance().updateFences(ExpressionValues.getList(json, "beacons"));

        // check the updated fences against the stored location if it is at most 3 minutes old
        AppSettings appSettings = AppSettings.getInstance();
        // Runs after the merge and registration so that the check sees the updated fences.
        if (getFences().size() > 0) {
            long now = System.currentTimeMillis();
            long locTime = appSettings.getGpsTimestamp();
            if (now - locTime <= 180000L) {
                Location loc = new Location(appSettings.getGpsProvider());
                loc.setLatitude(appSettings.getGpsLatitude());
                loc.setLongitude(appSettings.getGpsLongitude());
                loc.setAltitude(appSettings.getGpsAltitude());
                loc.setSpeed(appSettings.getGpsSpeed());
                loc.setBearing(appSettings.getGpsBearing());
                loc.setAccuracy(appSettings.getGpsAccuracy());
                loc.setTime(appSettings.getGpsTimestamp());

                // Forced skips the freshness test. Attempt 1 lets FenceCheckTask save states, and
                // after an event it schedules the regular delay, not the quick follow-up.
                handleLocationUpdate2(loc, 1, true); // this will manage refreshing internally
            }
        }
    }

    /**
     * Example: fences 12 and 34 inside gives "12,34," with a trailing comma; none inside gives "".
     */
    public final String getActiveFenceIds() {
        if (fences == null) {
            return "";
        }

        StringBuilder buff = new StringBuilder();
        for (Map.Entry<String, Fence> entry : fences.entrySet()) {
            Fence fence = entry.getValue();
            // count only fences inside
            if (fence.status == 1) {
                buff.append(fence.fenceId).append(',');
            }
        }
        return buff.toString();
    }

    /**
     * Example: two circles and one polygon give "circles=2;polys=1"; beacon fences are not
     * counted.
     */
    public final String getFenceCounts() {
        if (fences == null) {
            return "";
        }

        StringBuilder buff = new StringBuilder();

        int circles = 0;
        int polys   = 0;
        for (Map.Entry<String, Fence> entry : fences.entrySet()) {
            Fence fence = entry.getValue();

            // type 0 = circle, 1 = polygon
            switch (fence.type) {
                case 0: circles++; break;
                case 1: polys++; break;
            }
        }

        buff.append("circles=").append(circles)
            .append(";polys=").append(polys);

        return buff.toString();
    }
}
