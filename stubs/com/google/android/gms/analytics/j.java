// Stand-in for Google Analytics v4's com.google.android.gms.analytics.Tracker, under the
// shortened name j that the SDK uses (the implementation isn't served and Universal Analytics is
// shut down). It is a stand-in: sent hits are kept in memory with the tracking id and screen name.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class j {

    private final String trackingId;
    private String screenName;
    private final List<Map<String, String>> hits = new ArrayList<>();

    j(String trackingId) {
        this.trackingId = trackingId;
    }

    /** setScreenName */
    public void a(String screenName) {
        this.screenName = screenName;
    }

    /** send */
    public synchronized void a(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(params);
        hit.put("&tid", trackingId);
        if (screenName != null && !hit.containsKey("&cd")) {
            hit.put("&cd", screenName);
        }
        hits.add(hit);
    }
}
