/*
 * Listens for network-provider fixes during one tracking round. A fresh fix goes to the round's
 * callback and marks the network fallback as used, then only this listener is removed. The GPS
 * listener and the timeout keep running, so a later GPS fix or the timeout still ends the round.
 */
package com.calreren.sdk.location;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import com.calreren.sdk.reporting.LogCategory;
import com.calreren.sdk.reporting.ReportManager;

/**
 * A <code>LocationListener</code> for Network
 */
final class NetworkListener
	implements LocationListener
{
	private LocationTracker tracker;

	NetworkListener(final LocationTracker tracker)
	{
		this.tracker = tracker;
	}

	@Override
	public final void onLocationChanged(final Location location)
	{
		// A stale fix is only logged, and the listener stays registered for the next update.
		if (LocationFilter.getInstance().isFreshLocation(location))
		{
			// Set before delivery, so GpsTimeoutTask sends lastNetworkLocation rather than null if
			// GPS never answers.
			this.tracker.networkFallbackUsed = true;
			this.tracker.callback.deliverLocation(location);
			try
			{
				this.tracker.locationManager.removeUpdates(this);
			}
			catch (SecurityException e)
			{
				// Ignored
			}
		}
		else
		{
			ReportManager.getInstance().logInfoSimple(LogCategory.DEBUG_LOCATION_INFO, "got location from network but not VALID");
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
