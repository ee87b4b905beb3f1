/*
 * Circular fence: it tests a latitude/longitude point against its GeoCircle and passes the
 * inside/outside result to Fence.getFenceEvent, which turns status changes into enter or exit
 * events.
 */
package com.calreren.sdk.location.fences;

import com.calreren.sdk.geo.GeoCircle;
import com.calreren.sdk.geo.GeoUtils;

public final class CircleFence extends Fence
{
    private static final long serialVersionUID = 1L;
    GeoCircle circle;

    public CircleFence(GeoCircle circle)
    {
        this.circle = circle;
    }

    public boolean equals(CircleFence o)
    {
        return super.equals(o) && this.circle.equals(o.getCircle());
    }

    public GeoCircle getCircle()
    {
        return this.circle;
    }

    public int getFenceEventForLocation(double lat, double lng)
    {
        int ret = FENCE_EVENT_EXIT;
        // Without a circle, report an exit and leave the status unchanged.
        if (this.circle != null)
        {
            // ENTER (1) and EXIT (2) share their values with FENCE_STATUS_INSIDE and
            // FENCE_STATUS_OUTSIDE, so getFenceEvent reads them as the new status.
            ret = (this.circle.contains(GeoUtils.makePointWithLatLng(lat, lng)) ? FENCE_EVENT_ENTER
                    : FENCE_EVENT_EXIT);
            ret = super.getFenceEvent(ret);
        }
        return ret;
    }

}
