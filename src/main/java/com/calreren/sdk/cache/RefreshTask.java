/*
 * Resets the pause and long-poll flags, then checks every server entry that needs refreshing: a
 * fresh value just restarts its timer, while a stale or never-updated one is queued for fetching.
 */
package com.calreren.sdk.cache;

import com.calreren.sdk.persistence.AppSettings;

import java.util.Map;

final class RefreshTask implements Runnable {

	private VarCache owner;

    RefreshTask(VarCache varCache) {
        owner = varCache;
    }

    public final void run() {
        owner.paused = false;
        owner.longPoll = false;
        float threshold = AppSettings.getInstance().getLongpollThreshold();
        for (Map.Entry<String, RefreshableValue> entry : owner.serverEntries
                .entrySet()) {
            final String key = entry.getKey();
            final RefreshableValue value = entry.getValue();

            if (value.needsRefresh()) {
                long ttl = value.value.getTtl();

                // Fresh means requested within the last TTL and updated at least once, so a value
                // never updated is always fetched.
                if (System.currentTimeMillis()
                        - value.value.getLastRequestedTime() < ttl
                        && value.value.getLastUpdatedTime() > 0) {
                    value.refresh(); // Trigger timer if we don't have to fetch.
										// If someone registered, they will be
										// notified when the value expires.
                } else {

                    owner.enqueueKey(key);

                    // With a threshold of 30 seconds, any queued key whose TTL is 30000 ms or more
                    // turns long polling on.
                    if (ttl >= threshold * 1000) { // ttl in milliseconds, threshold in seconds
                        owner.longPoll = true;
                    }
                }
            }
        }
    }

}
