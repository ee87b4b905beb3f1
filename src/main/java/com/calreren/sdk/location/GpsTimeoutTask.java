package com.calreren.sdk.location;

import java.util.TimerTask;

import com.calreren.sdk.location.fences.FenceManager;
import com.calreren.sdk.reporting.LogCategory;
import com.calreren.sdk.reporting.ReportManager;

/**
 * A <code>TimerTask</code> to execute when GPS times out.
 */
final class GpsTimeoutTask
	extends TimerTask
{
	private LocationTracker tracker;

	GpsTimeoutTask(final LocationTracker tracker)
	{
		this.tracker = tracker;
	}

	/**
	 * Runs on the Timer thread, not on the listener threads.
	 */
	@Override
	public final void run()
	{
		// Make sure we know that we're not requesting GPS any more
		this.tracker.requesting = false;

		// Remove the listeners
		try
		{
			this.tracker.locationManager.removeUpdates(this.tracker.gpsListener);
			this.tracker.locationManager.removeUpdates(this.tracker.networkListener);
		}
		catch (SecurityException e)
		{
			// Ignored
		}

		// If we used the network last, send its location data
		if (this.tracker.networkFallbackUsed)
		{
			// A fresh network fix arrived but no GPS fix did. The callback only stored that fix,
			// so it is forwarded to fences here.
			ReportManager.getInstance().logInfoSimple(LogCategory.DEBUG_LOCATION_INFO, "failed to get GPS data, use Network data");
			// Send the location off and get fence information back
			if (this.tracker.lastNetworkLocation != null)
			{
				// Null when GPS was disabled, because the callback then cleared it after already
				// sending that fix to fences.
				FenceManager.getInstance().handleLocationUpdate2(this.tracker.lastNetworkLocation, 1, false);
			}
		}
		else
		{
			// Otherwise, call back with a null to indicate failure.
			this.tracker.callback.deliverLocation(null);
		}
	}
}
