/*
 * Serializable base for geofences that holds a fence's identity and limits, caller-set flags, and
 * a status that getFenceEvent advances. Each getFenceEvent call stores the new status and returns
 * an event only when the status crosses the inside boundary, so readings must be fed in order.
 * Subclasses add the shape and call getFenceEvent with their own inside/outside test.
 */
package com.calreren.sdk.location.fences;

import com.calreren.sdk.media.Helpers;

import java.io.Serializable;

public class Fence implements Serializable
{
    private static final long serialVersionUID = 1L;
    int fenceId;
    int type;
    int ttl;
    int hardLimit;
    String label;
    String trigger;
    double distanceToCurrentLocation;
    boolean isValid;
    boolean isUpdated;
    int status; // inside, outside, unknown or inside the enclosing circle of the current fence region

    public static final int FENCE_TYPE_CIRCLE = 0;
    public static final int FENCE_TYPE_POLYGON = 1;
    public static final int FENCE_TYPE_BEACON = 2;

    // For fence status or event.
    public static final int FENCE_EVENT_NONE = 0;
    /**
     * The enter and exit values equal FENCE_STATUS_INSIDE and FENCE_STATUS_OUTSIDE; CircleFence
     * passes its event value straight in as a status, so these pairs must stay equal.
     */
    public static final int FENCE_EVENT_ENTER = 1;
    public static final int FENCE_EVENT_EXIT = 2;

    public static final int FENCE_STATUS_UNKNOWN = 0;
    public static final int FENCE_STATUS_INSIDE = 1;
    public static final int FENCE_STATUS_OUTSIDE = 2;
    public static final int FENCE_STATUS_INSIDE_ENCLOSING_CIRCLE = 3;


    /**
     * Starting at UNKNOWN means the first INSIDE reading yields an enter, while a first OUTSIDE
     * reading yields no exit.
     */
    public Fence()
    {
        this.status = FENCE_STATUS_UNKNOWN;
    }

    /**
     * Compares type, id, ttl, hardLimit and label only; status, trigger, distance and the two
     * flags play no part, and a null argument gives false.
     */
    public boolean equals(Fence o)
    {
        if (o == null)
            return false;

        return this.type == o.type &&
                this.fenceId == o.fenceId &&
                this.ttl == o.ttl &&
                this.hardLimit == o.hardLimit &&
                Helpers.textEquals(this.label, o.label, false);
    }

    public double getDistanceToCurrentLocation()
    {
        return distanceToCurrentLocation;
    }
    // Get the event enter, exit from the fence status transition
    public int getFenceEvent(int newStatus)
    {
        // Examples: stored OUTSIDE and new INSIDE gives ENTER; stored INSIDE and new INSIDE gives
        // NONE; stored UNKNOWN or INSIDE_ENCLOSING_CIRCLE and new OUTSIDE gives NONE, since an
        // exit needs a prior INSIDE; stored INSIDE_ENCLOSING_CIRCLE and new INSIDE gives ENTER.
        int event = FENCE_EVENT_NONE;
        switch (newStatus)
        {
            case FENCE_STATUS_INSIDE:
                if (this.status != FENCE_STATUS_INSIDE)
                    event = FENCE_EVENT_ENTER;
                break;
            case FENCE_STATUS_OUTSIDE:
                if (this.status == FENCE_STATUS_INSIDE)
                    event = FENCE_EVENT_EXIT;
                break;
            case FENCE_STATUS_UNKNOWN:
            default:
                break;
        }

        // Stored for every input, including UNKNOWN and values that fall to default, so the next
        // call compares against it.
        this.status = newStatus;
        return event;
    }

    public int getFenceId()
    {
        return this.fenceId;
    }
    public int getFenceStatus()
    {
        return this.status;
    }
    public int getFenceType()
    {
        return this.type;
    }
    public int getHardLimit()
    {
        return this.hardLimit;
    }
    public String getLabel()
    {
        return this.label;
    }
    public String getTrigger()
    {
        return this.trigger;
    }
    public int getTtl()
    {
        return this.ttl;
    }
    public boolean isUpdated()
    {
        return this.isUpdated;
    }
    public boolean isValid()
    {
        return this.isValid;
    }
    public void setDistanceToCurrentLocation(double distanceToCurrentLocation)
    {
        this.distanceToCurrentLocation = distanceToCurrentLocation;
    }
    public void setFenceId(int fenceId)
    {
        this.fenceId = fenceId;
    }
    public void setFenceStatus(int status)
    {
        this.status = status;
    }
    public void setFenceType(int type)
    {
        this.type = type;
    }
    public void setHardLimit(int hardLimit)
    {
        this.hardLimit = hardLimit;
    }
    public void setIsUpdated(boolean isUpdated)
    {
        this.isUpdated = isUpdated;
    }
    public void setIsValid(boolean isValid)
    {
        this.isValid = isValid;
    }
    public void setLabel(String label)
    {
        this.label = label;
    }
    public void setTrigger(String trigger)
    {
        this.trigger = trigger;
    }
    public void setTtl(int ttl)
    {
        this.ttl = ttl;
    }


}
