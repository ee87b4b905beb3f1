/*
 * Cancels the cache's pending poll timer by clearing its shared handler's queue and nulling the
 * field.
 */
package com.calreren.sdk.cache;

final class CancelTask implements Runnable {

    private VarCache owner;

    CancelTask(VarCache varCache) {
        owner = varCache;
    }

    @Override
    public final void run() {
        if (owner.handler != null) {
            owner.handler.removeCallbacksAndMessages(null);
            owner.handler = null;
        }
    }
}
