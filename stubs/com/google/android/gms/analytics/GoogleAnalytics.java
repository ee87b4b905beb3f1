// Stand-in for Google Analytics v4's com.google.android.gms.analytics.GoogleAnalytics (the
// implementation isn't served and Universal Analytics is shut down). It is a plain stand-in: it
// makes trackers, which drop the hits they are sent.
package com.google.android.gms.analytics;

import android.content.Context;

public final class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /**
     * This is ignored here; the library would dispatch queued hits at this period.
     */
    public void setLocalDispatchPeriod(int dispatchPeriodInSeconds) {
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
