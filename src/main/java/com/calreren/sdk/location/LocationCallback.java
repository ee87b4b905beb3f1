package com.calreren.sdk.location;

import android.location.Location;

/**
 * Callback for delivering a location.
 */
public abstract class LocationCallback
{
    /**
     * Delivers a Location.
     * Location may be null on GPS failure.
     * Be sure to handle.
     */
	public abstract void deliverLocation(Location location);
}
