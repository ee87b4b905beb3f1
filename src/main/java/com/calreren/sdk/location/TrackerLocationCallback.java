package com.calreren.sdk.location;

import android.location.Location;

import com.calreren.sdk.location.fences.FenceManager;
import com.calreren.sdk.persistence.AppSettings;

/**
 * LocationCallback class of the LocationTracker
 */
final class TrackerLocationCallback
	extends LocationCallback
{

	private LocationTracker tracker;

	TrackerLocationCallback(final LocationTracker tracker)
	{
		this.tracker = tracker;
	}

	@Override
	public final void deliverLocation(Location location)
	{
		// Ignore missing locations
		if (location == null)
		{
			return;
		}

		// 0 stores the location and passes it to FenceManager. 1 only stores it.
		int useLocation = 0;

		if (this.tracker.gpsEnabled)
		{
			if (location.getProvider().equalsIgnoreCase("gps"))
			{
				// A stale GPS fix falls back to the last network location
				if (!LocationFilter.getInstance().isFreshLocation(location))
				{
					// lastNetworkLocation may be null here if no network fix arrived in this
					// round.
					location = this.tracker.lastNetworkLocation;
				}
				else
				{
					this.tracker.lastNetworkLocation = null;
				}

				// Ends the round so that the next poll can start another.
				this.tracker.requesting = false;

				// Note: Make sure we clean up listeners in the GPS listener
				useLocation = 0;
			}
			else
			{
				// Keep the network location while waiting for GPS
				this.tracker.lastNetworkLocation = location;
				// With GPS enabled, a network fix is only stored. GpsTimeoutTask sends it to
				// fences if GPS never answers.
				useLocation = 1;
			}
		}
		else
		{
			// GPS is disabled; stop the timeout and clean up.
			this.tracker.timeoutTimer.cancel();

			this.tracker.lastNetworkLocation = null;
			this.tracker.requesting = false;

			useLocation = 0;
		}

		// Save the location to the app settings
		AppSettings.getInstance().updateLocation(location, true);

		if (useLocation == 0)
		{
			FenceManager.getInstance().handleLocationUpdate2(location, 1, false);
		}
	}
}
