// Stand-in for Google Play services' com.google.android.gms.location.Geofence (the device service
// is absent here). It is a stand-in: a circular region with a request id and transition types.
package com.google.android.gms.location;

public interface Geofence {

    int GEOFENCE_TRANSITION_ENTER = 1;
    int GEOFENCE_TRANSITION_EXIT = 2;
    int GEOFENCE_TRANSITION_DWELL = 4;
    long NEVER_EXPIRE = -1L;

    String getRequestId();

    final class Builder {
        private String requestId;
        private double latitude;
        private double longitude;
        private float radius;
        private boolean regionSet;
        private long expirationDuration;
        private int transitionTypes;

        public Builder setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            this.regionSet = true;
            return this;
        }

        public Builder setExpirationDuration(long durationMillis) {
            this.expirationDuration = durationMillis;
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            this.transitionTypes = transitionTypes;
            return this;
        }

        /**
         * Unlike the library, a missing expiration duration is not refused here (it stays 0), and
         * radius and coordinates are not range-checked.
         */
        public Geofence build() {
            if (requestId == null) {
                throw new IllegalArgumentException("Request ID not set.");
            }
            if (!regionSet) {
                throw new IllegalArgumentException("Geofence region not set.");
            }
            if (transitionTypes == 0) {
                throw new IllegalArgumentException("Transitions types not set.");
            }
            return new Region(requestId, latitude, longitude, radius, expirationDuration, transitionTypes);
        }
    }

    /** The geofence a Builder makes. */
    final class Region implements Geofence {
        public final String requestId;
        public final double latitude;
        public final double longitude;
        public final float radius;
        public final long expirationDuration;
        public final int transitionTypes;

        Region(String requestId, double latitude, double longitude, float radius, long expirationDuration,
                int transitionTypes) {
            this.requestId = requestId;
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            this.expirationDuration = expirationDuration;
            this.transitionTypes = transitionTypes;
        }

        @Override
        public String getRequestId() {
            return requestId;
        }
    }
}
