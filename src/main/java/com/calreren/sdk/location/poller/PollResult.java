/*
 * Reads the poll result extras: the fix, a last known location and the evaluation count. The
 * location getters return null for a missing key, and the count returns 0.
 */
package com.calreren.sdk.location.poller;

import android.location.Location;
import android.os.Bundle;

public final class PollResult {

    private Bundle extras;

    public PollResult(Bundle extras) {
        this.extras = extras;
    }

    public final Location getLocation() {
        return (Location) this.extras.get("com.calreren.sdk.location.EXTRA_LOCATION");
    }

    public final Location getLastKnownLocation() {
        return (Location) this.extras.get("com.calreren.sdk.location.EXTRA_LASTKNOWN");
    }

    public final int getEvaluationCount() {
        return this.extras.getInt("com.calreren.sdk.location.EXTRA_EVALUATION_COUNT");
    }
}
