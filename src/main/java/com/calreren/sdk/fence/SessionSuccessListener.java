/*
 * Handles a successful request's string body. It sets ApiClient's sameDevice flag, then starts a
 * new thread running FenceParseTask, which reads this object's listener and token fields to
 * deliver the parsed JSON.
 */
package com.calreren.sdk.fence;

import com.android.volley.Response;

final class SessionSuccessListener implements Response.Listener {
    final ResponseListener listener;
    final Object token;
    private ApiClient apiClient;

    SessionSuccessListener(ApiClient apiClient, final ResponseListener listener,
                           final Object token) {
        this.apiClient = apiClient;
        this.listener = listener;
        this.token = token;
    }

    @Override
    public final void onResponse(Object o) {
        String response = (String) o;
        apiClient.sameDevice = true;

        Thread parseThread = new Thread(new FenceParseTask(this, response));
        parseThread.start();
    }
}
