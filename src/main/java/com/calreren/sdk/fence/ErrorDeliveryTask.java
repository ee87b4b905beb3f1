/*
 * Carries a Volley error from a SessionErrorListener to that parent's listener as a Runnable. The
 * listener and the extra token are read from the parent only when the task runs.
 */
package com.calreren.sdk.fence;

import com.android.volley.VolleyError;

/**
 * Hands a request error to the listener of its SessionErrorListener, together with the token the
 * request was sent with.
 */
final class ErrorDeliveryTask implements Runnable {
    private SessionErrorListener parent;
    private VolleyError error;

    ErrorDeliveryTask(SessionErrorListener parent, VolleyError error) {
        this.parent = parent;
        this.error = error;
    }

    @Override
    public final void run() {
        parent.listener.onError(error, parent.extra);
    }
}
