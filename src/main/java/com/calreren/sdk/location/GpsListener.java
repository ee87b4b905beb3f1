/*
 * Listens for GPS fixes during one tracking round and ends the round on the first fix it gets. It
 * cancels the tracker's timeout, passes the fix to the round's callback, and removes both this
 * listener and the network listener. The provider callbacks do nothing.
 */
package com.calreren.sdk.location;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

/**
 * A <code>LocationListener</code> for GPS.
 */
final class GpsListener
	implements LocationListener
{
	private LocationTracker tracker;

	GpsListener(final LocationTracker tracker)
	{
		this.tracker = tracker;
	}

	@Override
	public final void onLocationChanged(final Location location)
	{
		// Cancel first, so the timeout task cannot also end this round and deliver null or the
		// network fallback.
		if (this.tracker.timeoutTimer != null)
		{
			this.tracker.timeoutTimer.cancel();
		}

		// No freshness check happens here. TrackerLocationCallback swaps a stale GPS fix for the
		// last network fix.
		this.tracker.callback.deliverLocation(location);

		try
		{
			this.tracker.locationManager.removeUpdates(this);
		}
		catch (SecurityException e)
		{
			// Ignored
		}
		// Remove the network listener as well
		try
		{
			// A GPS fix ends the whole round, so the network listener is removed too.
			this.tracker.locationManager.removeUpdates(this.tracker.networkListener);
		}
		catch (SecurityException e)
		{
			// Ignored
		}
	}

	@Override
	public final void onProviderDisabled(final String provider)
	{
        /* NoOp */
	}

	@Override
	public final void onProviderEnabled(final String provider)
	{
         /* NoOp */
	}

	@Override
	public final void onStatusChanged(final String provider, final int status, final Bundle extras)
	{
         /* NoOp */
	}
}
