// Stand-in for Google Analytics v4's com.google.android.gms.analytics.GoogleAnalytics, under the
// shortened name d that the SDK uses (the implementation isn't served and Universal Analytics is
// shut down). It is a plain stand-in: it makes trackers, which drop the hits they are sent.
package com.google.android.gms.analytics;

import android.content.Context;

public final class d {

    private static d instance;

    private d() {
    }

    /** getInstance */
    public static synchronized d a(Context context) {
        if (instance == null) {
            instance = new d();
        }
        return instance;
    }

    /** setLocalDispatchPeriod, in seconds */
    public void a(int dispatchPeriodInSeconds) {
    }

    /** newTracker */
    public j a(String trackingId) {
        return new j(trackingId);
    }
}
