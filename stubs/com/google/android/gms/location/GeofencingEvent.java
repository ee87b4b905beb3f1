// Stand-in for Google Play services' com.google.android.gms.location.GeofencingEvent (the device
// service is absent here). It is a stand-in: it reads a transition from the intent's extras, which
// the host that plays the device puts there under the EXTRA_* keys below.
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

public final class GeofencingEvent {

    /** int: Geofence.GEOFENCE_TRANSITION_ENTER, _EXIT or _DWELL. */
    public static final String EXTRA_TRANSITION = "com.google.android.location.intent.extra.transition";
    /** String[]: the request ids of the triggering geofences. */
    public static final String EXTRA_REQUEST_IDS = "com.google.android.location.intent.extra.request_ids";
    /** Location: where the transition was seen. */
    public static final String EXTRA_TRIGGERING_LOCATION = "com.google.android.location.intent.extra.triggering_location";
    /** int: an error code; absent when there is no error. */
    public static final String EXTRA_ERROR_CODE = "gms_error_code";

    private final int errorCode;
    private final int transition;
    private final List<Geofence> triggeringGeofences;
    private final Location triggeringLocation;

    private GeofencingEvent(int errorCode, int transition, List<Geofence> triggeringGeofences,
            Location triggeringLocation) {
        this.errorCode = errorCode;
        this.transition = transition;
        this.triggeringGeofences = triggeringGeofences;
        this.triggeringLocation = triggeringLocation;
    }

    public static GeofencingEvent fromIntent(Intent intent) {
        if (intent == null) {
            return null;
        }
        List<Geofence> geofences = null;
        String[] ids = intent.getStringArrayExtra(EXTRA_REQUEST_IDS);
        if (ids != null) {
            geofences = new ArrayList<>();
            for (final String id : ids) {
                geofences.add(new Geofence() {
                    @Override
                    public String getRequestId() {
                        return id;
                    }
                });
            }
        }
        return new GeofencingEvent(intent.getIntExtra(EXTRA_ERROR_CODE, -1),
                intent.getIntExtra(EXTRA_TRANSITION, -1),
                geofences,
                (Location) intent.getParcelableExtra(EXTRA_TRIGGERING_LOCATION));
    }

    public boolean hasError() {
        return errorCode != -1;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getGeofenceTransition() {
        return transition;
    }

    public List<Geofence> getTriggeringGeofences() {
        return triggeringGeofences;
    }

    public Location getTriggeringLocation() {
        return triggeringLocation;
    }
}
