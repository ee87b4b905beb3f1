/*
 * Typed view over an intent's extras bundle, keyed by location extra names. Getters and setters
 * work on the same bundle, so any holder of it sees the changes. The bundle must be non-null
 * because every method dereferences it.
 */
package com.calreren.sdk.location.poller;

import android.content.Intent;
import android.os.Bundle;

public final class PollRequest {
    private Bundle extras;

    public PollRequest(Bundle extras) {
        this.extras = extras;
    }

    public final long getTimeout() {
        // Falls back to 120000 ms, two minutes, when no timeout is stored.
        return this.extras.getLong("com.calreren.sdk.location.EXTRA_TIMEOUT", 120000L);
    }

    public final int getEvaluationCount() {
        // Bundle.getInt returns 0 when the key is absent.
        return this.extras.getInt("com.calreren.sdk.location.EXTRA_EVALUATION_COUNT");
    }

    public final void setEvaluationCount(int count) {
        this.extras.putInt("com.calreren.sdk.location.EXTRA_EVALUATION_COUNT", count);
    }

    public final void setTimeout(long timeout) {
        this.extras.putLong("com.calreren.sdk.location.EXTRA_TIMEOUT", timeout);
    }

    public final void setIntent(Intent intent) {
        this.extras.putParcelable("com.calreren.sdk.location.EXTRA_INTENT", intent);
    }

    public final void setProviders(String[] providers) {
        this.extras.putStringArray("com.calreren.sdk.location.EXTRA_PROVIDERS", providers);
    }

    /**
     * The providers array wins when present. Otherwise a single provider string becomes a
     * one-element array. With neither, the result is null, which startPolling rejects. An empty
     * array is returned as it is.
     */
    public final String[] getProviders() {
        String[] result = this.extras.getStringArray("com.calreren.sdk.location.EXTRA_PROVIDERS");
        if (result == null) {
            String name = this.extras.getString("com.calreren.sdk.location.EXTRA_PROVIDER");
            if (name != null) {
                result = new String[] { name };
            }
        }
        return result;
    }

    public final Intent getIntent() {
        return (Intent) this.extras.get("com.calreren.sdk.location.EXTRA_INTENT");
    }
}
