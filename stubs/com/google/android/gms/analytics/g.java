// Stand-in for Google Analytics v4's com.google.android.gms.analytics.HitBuilders.EventBuilder,
// under the shortened name g that the SDK uses (the implementation isn't served). It is a stand-in:
// build() gives the hit's parameter map.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public final class g {

    private final Map<String, String> hit = new HashMap<>();

    public g() {
        hit.put("&t", "event");
    }

    /** setCategory */
    public g a(String category) {
        hit.put("&ec", category);
        return this;
    }

    /** setAction */
    public g b(String action) {
        hit.put("&ea", action);
        return this;
    }

    /** setLabel */
    public g c(String label) {
        hit.put("&el", label);
        return this;
    }

    /** build */
    public Map<String, String> a() {
        return new HashMap<>(hit);
    }
}
