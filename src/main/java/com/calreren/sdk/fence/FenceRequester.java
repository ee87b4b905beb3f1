/*
 * Fetches the fence list from the server, feeds it into FenceManager and tells SyncSequencer the
 * fences step is done. requestFences clears the stopped flag and sends a request tagged with this
 * class's name. stop sets the flag and cancels that tag, and any callback that arrives while
 * stopped is ignored. A failed request is logged but still completes the step, so the sync
 * sequence moves on.
 */
package com.calreren.sdk.fence;

import com.android.volley.VolleyError;
import com.calreren.sdk.infra.Lifecycle;
import com.calreren.sdk.location.fences.FenceManager;
import com.calreren.sdk.reporting.LogCategory;
import com.calreren.sdk.reporting.ReportManager;
import com.calreren.sdk.scene.VariableStore;
import com.calreren.sdk.media.DeviceIds;

public class FenceRequester implements ResponseListener, Lifecycle {
    private static final String TAG = FenceRequester.class.getSimpleName();
    private static FenceRequester instance = null;
    private boolean stopped = false;

    private FenceRequester() {
    }

    public static FenceRequester getInstance() {
        if (instance == null) {
            synchronized (FenceRequester.class) {
                instance = new FenceRequester();
            }
        }
        return instance;
    }

    @Override
    public final void onError(VolleyError error, Object token) {
        // Ignored after stop, because completeFences removes the head of SyncSequencer's queue and
        // a late callback would remove an unrelated entry.
        if (!stopped) {
            if (error != null) {
                StringBuilder message = new StringBuilder();
                String errMsg = error.getMessage();
                // A null message is logged as "n/a". The status code is added only when a response
                // exists, and the Wi-Fi state name follows it.
                message.append("fences error= ").append(errMsg != null ? errMsg : "n/a");
                if (error.networkResponse != null) {
                    message.append(", statusCode= ").append(error.networkResponse.statusCode);
                }
                message.append(", ").append(DeviceIds.getWifiStateName());
                ReportManager.getInstance().logError(LogCategory.DEBUG_FENCE_INFO, message.toString());
            }
            SyncSequencer.getInstance().completeFences();
        }
    }

    @Override
    public final void onResponse(org.json.simple.JSONObject response, Object token) {
        if (!stopped) {
            FenceManager.getInstance().updateFencesFromJson(response);
            SyncSequencer.getInstance().completeFences();
        }
    }

    @Override
    public final void onAppCreated() {
    }

    @Override
    public final void onStart() {
    }

    @Override
    public final void onStop() {
    }

    @Override
    public final void onDestroy() {
    }

    @Override
    public final void onReset() {
        // A reset stops the requester and cancels any fence request in flight.
        stop();
    }

    @Override
    public final void onResume() {
    }

    @Override
    public final void onPause() {
    }

    @Override
    public final void onActivityCreated() {
    }

    @Override
    public final void onTrimMemory() {
    }

    public final void requestFences() {
        stopped = false;
        ApiClient.getInstance().request(this, null, TAG, 1, VariableStore.apiUrl("fences"));
    }

    public final void stop() {
        stopped = true;
        ApiClient.getInstance().cancelTag(TAG);
    }
}
