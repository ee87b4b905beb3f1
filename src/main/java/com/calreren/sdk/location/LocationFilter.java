/*
 * Hooks location tracking into the app lifecycle: onResume starts foreground polling and onPause
 * stops every update. It also gives the freshness test that the listeners and the callback use to
 * judge a fix.
 */
package com.calreren.sdk.location;

import android.location.Location;

import com.calreren.sdk.infra.Lifecycle;
import com.calreren.sdk.persistence.AppSettings;

public class LocationFilter implements Lifecycle
{

    @SuppressWarnings("unused")
    private static final String TAG = LocationFilter.class.getSimpleName();

	private static LocationFilter instance = null;

	private LocationFilter()
	{
	}

	public static LocationFilter getInstance()
	{
		if (LocationFilter.instance == null)
		{
			synchronized (LocationFilter.class)
			{
				LocationFilter.instance = new LocationFilter();
			}
		}
		return LocationFilter.instance;
	}

	public static boolean isFreshLocation(final Location location)
	{

		// A fix counts as fresh when its time is not earlier than the stored GPS timestamp, and an
		// equal time passes. For example, a fix time of 1000 against a stored 1500 gives -500, so
		// the fix is rejected. A null location is never fresh.
		if (location == null || (location.getTime() - AppSettings.getInstance().getGpsTimestamp() < 0))
		{
			return false;
		}

		return true;
	}

	public static void refreshLocation()
	{
		// Does nothing when polling is already running, because startForegroundPolling only starts
		// when no handler exists.
		LocationTracker.getInstance().startForegroundPolling();
	}

	@Override
	public final void onAppCreated()
	{
	}

	@Override
	public final void onStop()
	{
	}

	@Override
	public final void onActivityCreated()
	{
	}

	@Override
	public final void onResume()
	{
		LocationTracker.getInstance().startForegroundPolling();
	}

	@Override
	public final void onPause()
	{
	    // Cancels the poll loop, the pending timeout and both listener registrations, so no
	    // location work goes on in the background.
	    LocationTracker.getInstance().stopUpdates();
	}

	@Override
	public final void onDestroy()
	{
	}

    @Override
    public final void onTrimMemory()
    {
    }

    @Override
    public final void onStart()
    {
    }

    @Override
    public final void onReset()
    {
    }
}
