package com.calreren.sdk.fence;

import com.a.a.ad;
import com.a.a.x;

/**
 * The field named tag is given the request URL, not the request tag.
 */
final class SessionErrorListener implements x {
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

    /**
     * The listener is called on a new thread, not on the thread that delivered the error, so it
     * must not assume it runs on the UI thread.
     */
    @Override
    public final void a(ad volleyError) {
        // deliver the error on a separate thread
        new Thread(new ErrorDeliveryTask(this, volleyError)).start();
    }

}
