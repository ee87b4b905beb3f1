/*
 * Parses a raw response string into a JSON object on the thread SessionSuccessListener starts,
 * then passes it with the request's token to the caller's listener on that same thread.
 */
package com.calreren.sdk.fence;

import com.calreren.sdk.expression.ExpressionValues;

final class FenceParseTask implements Runnable {
    private SessionSuccessListener parent;
    private String fenceJson;

    FenceParseTask(SessionSuccessListener parent, String message) {
        this.parent = parent;
        fenceJson = message;
    }

    @Override
    public final void run() {
        org.json.simple.JSONObject json = ExpressionValues.parseMap(fenceJson);

        parent.listener.onResponse(json, parent.token);
    }
}
