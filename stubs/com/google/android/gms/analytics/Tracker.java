// Stand-in for Google Analytics v4's com.google.android.gms.analytics.Tracker (the implementation
// isn't served and Universal Analytics is shut down). It is a plain stand-in: there is no
// analytics service to send hits to, so they are dropped.
package com.google.android.gms.analytics;

import java.util.Map;

public final class Tracker {

    Tracker(String trackingId) {
    }

    /**
     * This is ignored here; the library sets the screen name for later hits.
     */
    public void setScreenName(String screenName) {
    }

    public void send(Map<String, String> params) {
    }
}
