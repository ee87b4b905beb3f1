/*
 * After a short pause, drains the cache's pending variable keys into one request and sends them
 * through the API client, marked in the environment settings as long poll or not; for a long poll,
 * it first schedules the next timer on the UI thread.
 */
package com.calreren.sdk.cache;

import com.calreren.sdk.fence.ApiClient;
import com.calreren.sdk.infra.CalrerenCore;
import com.calreren.sdk.scene.VariableStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONArray;

final class PollTask implements Runnable {

	final VarCache owner;

	PollTask(VarCache varCache) {
		owner = varCache;
	}

    public final void run() {
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
        }
        Map<String, String> params = new HashMap<String, String>();
        ArrayList<String> pendingVarsList;

        pendingVarsList = new ArrayList<String>(owner.pendingVars);
        // Copying then clearing means each queued key goes into one request, and keys added
        // afterwards wait for the next poll.
        owner.pendingVars.clear();

        params.put("vars", JSONArray.toJSONString(pendingVarsList));
        CalrerenCore.getInstance().settings.setEnvValue("isLongPoll", owner.longPoll); // Add an ENV value to
																				// know if the call is
																				// long poll or not
        // Call back polling if long poll
        if (owner.longPoll) {
            CalrerenCore.getInstance().runOnUiThread(new ScheduleTask(this));
        }

        ApiClient.getInstance().requestWith(owner,
                pendingVarsList,
                VarCache.TAG,
                VariableStore.variablesUrl(), null, params);

    }
}
