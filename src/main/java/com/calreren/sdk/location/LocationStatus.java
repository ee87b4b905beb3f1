/*
 * Holds one process-wide flag in a lazily created singleton. getInstance is synchronized, so only
 * one instance is ever made. The flag is volatile, so a write on one thread is seen by readers on
 * other threads.
 */
package com.calreren.sdk.location;

/**
 * Remembers whether a background poll is armed and has not delivered its result yet.
 * <p/>
 * Singleton.
 */
public class LocationStatus
{
	private static LocationStatus instance = null;

	/**
	 * Set when FenceManager arms the poller alarm, cleared when it cancels the alarm or when
	 * LocationReceiver gets the result.
	 */
	private volatile boolean pollerPending = false;

	private LocationStatus()
	{
	}

	public static synchronized LocationStatus getInstance()
	{
		if (LocationStatus.instance == null)
		{
			LocationStatus.instance = new LocationStatus();
		}
		return LocationStatus.instance;
	}

	public final boolean isPollerPending()
	{
		return pollerPending;
	}

	public final void setPollerPending(boolean pending)
	{
		pollerPending = pending;
	}
}
