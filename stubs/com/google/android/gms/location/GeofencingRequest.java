// Stand-in for Google Play services' com.google.android.gms.location.GeofencingRequest (the device
// service is absent here). It is a stand-in: the geofences to add and the initial trigger.
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GeofencingRequest {

    public static final int INITIAL_TRIGGER_ENTER = 1;

    private final List<Geofence> geofences;
    /**
     * There is no getInitialTrigger here, which the Play services class has.
     */
    private final int initialTrigger;

    private GeofencingRequest(List<Geofence> geofences, int initialTrigger) {
        this.geofences = Collections.unmodifiableList(new ArrayList<>(geofences));
        this.initialTrigger = initialTrigger;
    }

    public List<Geofence> getGeofences() {
        return geofences;
    }

    public static final class Builder {
        private final List<Geofence> geofences = new ArrayList<>();
        /**
         * Defaults to enter alone, unlike Play services, whose builder defaults to enter plus
         * dwell.
         */
        private int initialTrigger = INITIAL_TRIGGER_ENTER;

        public Builder setInitialTrigger(int initialTrigger) {
            this.initialTrigger = initialTrigger;
            return this;
        }

        public Builder addGeofences(List<Geofence> geofences) {
            if (geofences != null) {
                for (Geofence geofence : geofences) {
                    if (geofence != null) {
                        this.geofences.add(geofence);
                    }
                }
            }
            return this;
        }

        public GeofencingRequest build() {
            if (geofences.isEmpty()) {
                throw new IllegalArgumentException("No geofence has been added to this request.");
            }
            return new GeofencingRequest(geofences, initialTrigger);
        }
    }
}
