// Stand-in for Google Analytics v4's com.google.android.gms.analytics.Tracker, under the
// shortened name j that the SDK uses (the implementation isn't served and Universal Analytics is
// shut down). It is a plain stand-in: there is no analytics service to send hits to, so they are
// dropped.
package com.google.android.gms.analytics;

import java.util.Map;

public final class j {

    j(String trackingId) {
    }

    /** setScreenName */
    public void a(String screenName) {
    }

    /** send */
    public void a(Map<String, String> params) {
    }
}
