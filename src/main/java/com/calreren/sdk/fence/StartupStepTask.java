/*
 * Wraps one start-up outcome in a Runnable, so whoever posts it to a handler gets
 * StartupManager.complete called with that flag on the handler's thread.
 */
package com.calreren.sdk.fence;

/**
 * Hands the outcome of the start-up request to the StartupManager on the main thread.
 */
final class StartupStepTask implements Runnable {
    private StartupManager manager;
    private boolean success;

    StartupStepTask(StartupManager manager, boolean success) {
        this.manager = manager;
        this.success = success;
    }

    @Override
    public final void run() {
        manager.complete(success);
    }
}
