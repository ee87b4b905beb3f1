/*
 * Sends screen views and events to Google Analytics trackers, one tracker per comma-separated
 * property id stored in AppSettings. Nothing is sent until reloadTrackers has built the tracker
 * list. isEnabled gates both send methods, and each send goes to every non-null tracker in turn.
 */
package com.calreren.sdk.reporting;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.calreren.sdk.infra.CalrerenCore;
import com.calreren.sdk.media.StringUtils;
import com.calreren.sdk.persistence.AppSettings;

import java.util.ArrayList;

public class AnalyticsTracker 
{
	private static final String tag = AnalyticsTracker.class.getSimpleName();
	
	/**
	 * Null until reloadTrackers first finds a non-empty property id setting; later reloads clear
	 * and refill the same list.
	 */
	private ArrayList<Tracker> trackers = null;
	
	private static AnalyticsTracker instance = null;
	
	public static AnalyticsTracker getInstance()
	{
		if(instance == null)
		{
			synchronized(AnalyticsTracker.class)
			{
				instance = new AnalyticsTracker();
			}
		}
		return instance;
	}
	
	private AnalyticsTracker()
	{
	}
	
	public final void sendScreenView(String screenName)
	{
		if(isEnabled())
		{
			for(Tracker tracker : trackers)
			{
				if(tracker != null)
				{
					tracker.setScreenName(screenName);
				    tracker.send(new HitBuilders.ScreenViewBuilder().build());
				}
			}
		}
	}
	
	public final void sendEvent(String category, LogCategory action, String label)
	{
		if(isEnabled())
		{
			for(Tracker tracker : trackers)
			{
				if(tracker != null)
				{
					tracker.send(  
					        new HitBuilders.EventBuilder()
					            .setCategory(category)
					            .setAction(action.toString())
					            .setLabel(label)
					            .build());
				}
			}
		}
	}
	
	public final synchronized void reloadTrackers()
	{
		String propertyIds = AppSettings.getInstance().getGaPropertyId();
	    if(StringUtils.isNotEmpty(propertyIds))
	    {
	    	String[] ids = propertyIds.split(",");
	    	// A setting made only of commas splits to an empty array, so the existing list is left
	    	// unchanged.
	    	if(ids.length > 0)
	    	{
	    		if(trackers == null)
    			{
	    			trackers = new ArrayList<Tracker>();
    			}
	    		else
	    		{
	    			trackers.clear();
	    		}
	    		for(String id : ids)
	    		{
	    			GoogleAnalytics analytics = GoogleAnalytics.getInstance(CalrerenCore.getInstance().getContext());
	    			// Sets the dispatch period to 20 seconds on the shared GoogleAnalytics
	    			// instance, once per id.
	    			analytics.setLocalDispatchPeriod(20);
	    			Tracker t = analytics.newTracker(id);
	    			trackers.add(t);
	    		}
	    	}
	    }
	}
	
	public final boolean isEnabled()
	{
		// A property id stored after the last reload still reports disabled until reloadTrackers
		// runs again.
		return (AppSettings.getInstance().hasGaPropertyId() && trackers != null && trackers.size() > 0);
	}
}
