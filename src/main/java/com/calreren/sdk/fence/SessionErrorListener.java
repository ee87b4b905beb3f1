/*
 * Keeps the caller's listener, the token and a tag value for one request. On error it hands itself
 * and the Volley error to ErrorDeliveryTask on a new thread, which is why its fields are
 * package-private.
 */
package com.calreren.sdk.fence;

import com.android.volley.Response;
import com.android.volley.VolleyError;

final class SessionErrorListener implements Response.ErrorListener {
    final ResponseListener listener;
    final Object extra;
    final String tag;
    final ApiClient apiClient;

    SessionErrorListener(ApiClient apiClient, final String tag,
                         final ResponseListener listener, final Object extra) {
        this.apiClient = apiClient;
        this.tag = tag;
        this.listener = listener;
        this.extra = extra;
    }

    @Override
    public final void onErrorResponse(VolleyError volleyError) {
        // deliver the error on a separate thread
        new Thread(new ErrorDeliveryTask(this, volleyError)).start();
    }

}
