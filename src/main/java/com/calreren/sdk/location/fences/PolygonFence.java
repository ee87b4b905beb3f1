package com.calreren.sdk.location.fences;

import com.calreren.sdk.geo.Polygon;
import com.calreren.sdk.geo.GeoUtils;

/**
 * A fence given by a Polygon. Registration and ranking use its smallest enclosing circle; enter
 * and exit use exact containment.
 */
public final class PolygonFence extends Fence {
    private static final long serialVersionUID = 1L;

    Polygon polygon;

    public final boolean equals(PolygonFence o) {
        // This throws NullPointerException when this fence's polygon is null. The merge always
        // sets one before comparing.
        return super.equals(o) && polygon.equals(o.polygon);
    }

    // returns the fence event: 1 = enter, 2 = exit, as filtered by Fence.getFenceEvent
    public final int getFenceEventForLocation(double lat, double lon) {
        // With no polygon this returns 2, the exit value, without passing through
        // Fence.getFenceEvent.
        int event = 2;
        if (polygon != null) {
            boolean inside = polygon.contains(
                GeoUtils.makePointWithLatLng(lat, lon));

            if (inside) {
                event = 1;
            }

            event = super.getFenceEvent(event);
        }

        return event;
    }

    public final Polygon getPolygon() {
        return polygon;
    }

    public final void setPolygon(Polygon val) {
        polygon = val;
    }
}
