// Stand-in for Google Analytics v4's com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder,
// under the shortened name f that the SDK uses (the implementation isn't served). It is a stand-in:
// build() gives the hit's parameter map.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public final class f {

    /** build */
    public Map<String, String> a() {
        Map<String, String> hit = new HashMap<>();
        hit.put("&t", "screenview");
        return hit;
    }
}
