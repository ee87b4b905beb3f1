/*
 * Receives geofence transition intents from the Google Play services location API and applies each
 * enter or exit to the SDK's own fence objects. onHandleIntent parses the intent and passes enter
 * and exit events to handleFenceEvents. That method looks up each triggering geofence by request
 * id in FenceManager, updates the fence's status, reports changes through FenceEventReporter and
 * logs debug text through ReportManager. Status changes are persisted with one
 * StatePersister.saveFences call after the loop, and the location is then handed to
 * FenceManager.handleLocationUpdate2 in every case.
 */
package com.calreren.sdk.location.fences;

import android.app.IntentService;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.calreren.sdk.fence.FenceEventReporter;
import com.calreren.sdk.geo.GeoUtils;
import com.calreren.sdk.persistence.AppSettings;
import com.calreren.sdk.persistence.StatePersister;
import com.calreren.sdk.reporting.LogCategory;
import com.calreren.sdk.reporting.ReportManager;

import java.util.HashMap;
import java.util.List;

public class JGOFenceTransitionsIntentService extends IntentService {
    /**
     * Also names the IntentService worker thread, via the super(TAG) call.
     */
    private static String TAG = JGOFenceTransitionsIntentService.class.getSimpleName();

    public JGOFenceTransitionsIntentService() {
        super(TAG);
    }

    /**
     * Synchronized on this service instance, so two calls never update fence statuses or build
     * reports at the same time.
     */
    private synchronized void handleFenceEvents(GeofencingEvent geoEvent) {
        Location location;
        double locationLat, locationLng;
        String locationExtra;
        StringBuilder fenceEventData = new StringBuilder();
        List<Geofence> fences;
        StringBuilder fenceDebugMessage = new StringBuilder();

        // The triggering location supplies the coordinates for the payload, the debug text, the
        // polygon test and the final FenceManager call.
        location = geoEvent.getTriggeringLocation();
        locationLat = location.getLatitude();
        locationLng = location.getLongitude();
        locationExtra = AppSettings.getInstance().describeLocation(location);

        // Shared payload prefix for every fence in this event; each field is a key=value pair
        // followed by the JGOFenceS separator, e.g.
        // latitude=1.5JGOFenceSlongitude=2.0JGOFenceSlocation-extra=...JGOFenceS.
        fenceEventData.append("latitude=").append(locationLat).append("JGOFenceS");
        fenceEventData.append("longitude=").append(locationLng).append("JGOFenceS");
        fenceEventData.append("location-extra=").append(locationExtra).append("JGOFenceS");

        fences = geoEvent.getTriggeringGeofences();

        if (geoEvent.getGeofenceTransition() == Geofence.GEOFENCE_TRANSITION_ENTER) {
            fenceDebugMessage.append("enter(");
        } else
        if (geoEvent.getGeofenceTransition() == Geofence.GEOFENCE_TRANSITION_EXIT) {
            fenceDebugMessage.append("exit(");
        }
        // The debug text looks like enter(1.5,2.0,extra):a,b, with one request id and a trailing
        // comma for each triggering geofence.
        fenceDebugMessage.append(locationLat).append(',').append(locationLng).append(',').append(locationExtra).append("):");

        for (Geofence fence : fences) {
            fenceDebugMessage.append(fence.getRequestId()).append(',');
        }
        ReportManager.getInstance().logInfoSimple(LogCategory.DEBUG_FENCE_INFO, fenceDebugMessage.toString());

        // One map instance is passed to every report made for this event.
        HashMap<String, String> fenceExtra = new HashMap<String, String>();
        fenceExtra.put("location", "" + locationLat + "," + locationLng);
        fenceExtra.put("location-extra", locationExtra);

        // Need to loop through all the fences which have been triggered
        // and deal with them individually.
        boolean needsSave = false;
        for (Geofence fenceData : geoEvent.getTriggeringGeofences()) {

            // Request ids not known to FenceManager are skipped without a report or a status
            // change.
            Fence fence = FenceManager.getInstance().getFence(fenceData.getRequestId());
            // Make sure the fence exists
            if (fence == null) {
                continue;
            }

            // The casts below rely on type agreeing with the subclass: a CIRCLE-typed fence must
            // be a CircleFence and a POLYGON-typed one a PolygonFence, or a ClassCastException is
            // thrown.
            switch (fence.type) {
                case Fence.FENCE_TYPE_CIRCLE: {
                    CircleFence circleFence = (CircleFence) fence;
                    String eventData = fenceEventData.toString();
                    boolean entering = geoEvent.getGeofenceTransition() == Geofence.GEOFENCE_TRANSITION_ENTER;
                    StringBuilder circleEventData = new StringBuilder();
                    if (entering) {
                        // Status is written directly rather than through getFenceEvent; a repeated
                        // enter while INSIDE reports nothing.
                        if (circleFence.status != Fence.FENCE_STATUS_INSIDE) {
                            circleFence.status = Fence.FENCE_STATUS_INSIDE;
                            circleEventData.append(eventData);
                            // Appending the separator together with the event key ends the payload
                            // with ...fence_id=7JGOFenceSevent=fence_enter.
                            circleEventData.append("fence_id=").append(circleFence.fenceId).append("JGOFenceSevent=fence_enter");
                            FenceEventReporter.getInstance().reportEnter(circleFence, circleEventData.toString(), fenceExtra);
                            needsSave = true;
                        }
                    } else if (circleFence.status != Fence.FENCE_STATUS_OUTSIDE) {
                        // Unlike getFenceEvent, this branch reports an exit from UNKNOWN or any
                        // other state except OUTSIDE, e.g. the first event after the status was
                        // reset.
                        circleFence.status = Fence.FENCE_STATUS_OUTSIDE;
                        circleEventData.append(eventData);
                        circleEventData.append("fence_id=").append(circleFence.fenceId).append("JGOFenceSevent=fence_exit");
                        FenceEventReporter.getInstance().reportExit(circleFence, circleEventData.toString(), fenceExtra);
                        needsSave = true;
                    }
                    break;
                }
                // Beacon fences get no status change and no report here.
                case Fence.FENCE_TYPE_BEACON:
                    break;
                case Fence.FENCE_TYPE_POLYGON: {
                    PolygonFence polygonFence = (PolygonFence) fence;
                    String eventData = fenceEventData.toString();
                    boolean entering = geoEvent.getGeofenceTransition() == Geofence.GEOFENCE_TRANSITION_ENTER;
                    StringBuilder polygonEventData = new StringBuilder();
                    if (entering) {
                        // The geofence for a polygon covers its enclosing circle, so the
                        // triggering point is tested against the polygon itself; while the status
                        // is INSIDE or INSIDE_ENCLOSING_CIRCLE, further enter transitions do
                        // nothing.
                        if (polygonFence.status != Fence.FENCE_STATUS_INSIDE
                                && polygonFence.status != Fence.FENCE_STATUS_INSIDE_ENCLOSING_CIRCLE) {
                            Location triggeringLocation = geoEvent.getTriggeringLocation();
                            if (polygonFence.polygon.contains(GeoUtils.makePointWithLatLng(triggeringLocation.getLatitude(),
                                    triggeringLocation.getLongitude()))) {
                                // Like circle fences, polygon changes set needsSave so they are
                                // persisted.
                                polygonFence.status = Fence.FENCE_STATUS_INSIDE;
                                needsSave = true;
                                polygonEventData.append(eventData);
                                polygonEventData.append("fence_id=").append(polygonFence.fenceId)
                                        .append("JGOFenceSevent=fence_enter");
                                FenceEventReporter.getInstance().reportEnter(polygonFence, polygonEventData.toString(), fenceExtra);
                            } else {
                                // Inside the enclosing circle but not inside the polygon itself
                                polygonFence.status = Fence.FENCE_STATUS_INSIDE_ENCLOSING_CIRCLE;
                                needsSave = true;
                                // Only a debug log is made here; no enter event is reported, so a
                                // later exit from this state reports nothing either.
                                ReportManager.getInstance().logInfoSimple(LogCategory.DEBUG_FENCE_INFO,
                                        "enter enclosed circle of Poly= " + polygonFence.getFenceId() + ","
                                        + polygonFence.getLabel() + "," + eventData);
                            }
                        }
                    } else if (polygonFence.status != Fence.FENCE_STATUS_OUTSIDE) {
                        // Exit resets the status from inside or from the enclosing-circle state
                        // alike, but an exit is reported only if the polygon itself was entered.
                        boolean enclosingOnly = polygonFence.status == Fence.FENCE_STATUS_INSIDE_ENCLOSING_CIRCLE;
                        polygonFence.status = Fence.FENCE_STATUS_OUTSIDE;
                        needsSave = true;
                        if (!enclosingOnly) {
                            polygonEventData.append(eventData);
                            polygonEventData.append("fence_id=").append(polygonFence.fenceId).append("JGOFenceSevent=fence_exit");
                            FenceEventReporter.getInstance().reportExit(polygonFence, polygonEventData.toString(), fenceExtra);
                        }
                    }
                    break;
                }
            }
        }

        // One save per event covers every fence whose status changed above; the FenceManager call
        // after it runs whether or not any fence matched or changed.
        if (needsSave) {
            StatePersister.getInstance().saveFences();
        }

        // pass the location on to the fence manager
        FenceManager.getInstance().handleLocationUpdate2(location, 1, false);

    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        GeofencingEvent geoEvent = GeofencingEvent.fromIntent(intent);

        if (geoEvent.hasError()) {
            int errorCode = geoEvent.getErrorCode();
            getResources();
            switch (errorCode) {
                default:
                    break;
            }
        /*
         * If there's no error, handle enter and exit transitions
         */
        } else {
            // Only enter and exit reach handleFenceEvents; any other transition value is ignored,
            // and events with an error never reach this switch.
            switch (geoEvent.getGeofenceTransition()) {
                case Geofence.GEOFENCE_TRANSITION_ENTER:
                case Geofence.GEOFENCE_TRANSITION_EXIT:
                    handleFenceEvents(geoEvent);
                break;

                default:
            }
        }
    }
}
