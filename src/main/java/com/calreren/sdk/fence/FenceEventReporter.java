/*
 * Reports fence enter and exit events. Each report is logged locally with the fence id and any
 * custom values, and a trigger request is then posted with the fence as its token. The same object
 * receives that request's result and logs success or failure with the fence's id and direction.
 */
package com.calreren.sdk.fence;

import com.android.volley.VolleyError;
import com.calreren.sdk.infra.CalrerenCore;
import com.calreren.sdk.location.fences.Fence;
import com.calreren.sdk.reporting.LogCategory;
import com.calreren.sdk.reporting.ReportManager;
import com.calreren.sdk.scene.VariableStore;
import com.calreren.sdk.media.StringUtils;

import java.util.HashMap;
import java.util.Map;

public class FenceEventReporter implements ResponseListener {
    private static FenceEventReporter instance = null;

    private FenceEventReporter() {
    }

    public static FenceEventReporter getInstance() {
        if (instance == null) {
            synchronized (FenceEventReporter.class) {
                instance = new FenceEventReporter();
            }
        }
        return instance;
    }

    /**
     * Splits the string on the marker into key=value pieces. Empty pieces are skipped, a piece
     * without "=" maps to "", and anything after a second "=" is dropped; "a=1" followed by "b"
     * gives {a=1, b=}. Null or empty input gives null, which is passed on as no parameters.
     */
    private static Map<String, String> parseParams(final String params) {
        if (!StringUtils.isNotEmpty(params)) return null;

        Map<String, String> result = new HashMap<>();
        String[] tuples = params.split("JGOFenceS");
        for (String param : (tuples.length > 0 ? tuples : new String[]{})) {
            if (!StringUtils.isNotEmpty(param)) {
                continue;
            }

            String[] pairs = param.split("=");
            String p2 = (pairs.length > 1) ? pairs[1] : "";
            result.put(pairs[0], p2);
        }
        return result;
    }

    @Override
    public final void onError(VolleyError error, Object token) {
        // The token is the Fence passed in reportEnter or reportExit. A status of 1 is shown as
        // enter and any other status as exit, for example "fence trigger failed (404): 12(enter)".
        Fence fence = (Fence) token;

        StringBuilder message = new StringBuilder();
        message.append("fence trigger failed (");
        if (error != null && error.networkResponse != null) {
            message.append(error.networkResponse.statusCode);
        }
        message.append("): ");
        if (fence != null) {
            message.append(fence.getFenceId());
            message.append((fence.getFenceStatus() == 1 ? "(enter)" : "(exit)"));
        }
        ReportManager.getInstance().logInfoSimple(LogCategory.DEBUG_FENCE_INFO, message.toString());
    }

    public final void reportEnter(Fence f, String params, HashMap<String, String> customValues) {
        // enter event
        HashMap<String, String> enterInfo = new HashMap<>();
        enterInfo.put("fence_id", Integer.toString(f.getFenceId()));

        if (customValues != null) {
            // Custom values are added after fence_id, so a custom fence_id replaces it.
            enterInfo.putAll(customValues);
        }
        ReportManager.getInstance().logInfoWithParams(LogCategory.FENCE_ENTER, "enter " + f.getLabel() + ";" + f.getFenceId(), enterInfo);
        Map<String, String> p = parseParams(params);
        // ApiClient does not track the trigger tag, so cancelPending does not cancel fence events.
        ApiClient.getInstance().requestWith(this, f, "trigger",
                VariableStore.apiUrl("trigger"),
                null, p);
    }

    @Override
    public final void onResponse(org.json.simple.JSONObject response, Object token) {
        Fence fence = (Fence) token;

        StringBuilder message = new StringBuilder();
        message.append("fence trigger successful: ");
        if (fence != null) {
            message.append(fence.getFenceId());
            message.append((fence.getFenceStatus() == 1 ? "(enter)" : "(exit)"));
        }
        ReportManager.getInstance().logInfoSimple(LogCategory.FENCE_TRIGGER, message.toString());

        // While the core is not resumed, reports are sent right after each successful trigger.
        if (!CalrerenCore.getInstance().isResumed()) {
            ReportManager.getInstance().sendReports();
        }
    }

    public final void reportExit(Fence f, String params, HashMap<String, String> customValues) {
        // exit event
        HashMap<String, String> exitInfo = new HashMap<>();
        exitInfo.put("fence_id", Integer.toString(f.getFenceId()));

        if (customValues != null) {
            exitInfo.putAll(customValues);
        }
        ReportManager.getInstance().logInfoWithParams(LogCategory.FENCE_EXIT, "exit " + f.getLabel() + ";" + f.getFenceId(), exitInfo);
        Map<String, String> p = parseParams(params);
        ApiClient.getInstance().requestWith(this, f, "trigger",
                VariableStore.apiUrl("trigger"),
                null, p);
    }
}
