package com.calreren.sdk.infra;

import com.calreren.sdk.persistence.AppSettings;
import com.calreren.sdk.persistence.StatePersister;
import com.calreren.sdk.reporting.ReportManager;

/**
 * Handles uncaught exceptions in any thread: it logs the crash, then writes state and settings to
 * storage.
 */
final class CrashHandler implements Thread.UncaughtExceptionHandler {
    CrashHandler(CalrerenCore core) {
    }

    @Override
    public final void uncaughtException(Thread thread, Throwable ex) {
        // ex may be null here, so it is printed only when present.
        if (ex != null) {
            ex.printStackTrace();
        }

        // write a log about the crash now
        ReportManager.getInstance().logCrash(ex);

        // the app will shut down shortly so make sure our persistent data is written
        StatePersister.getInstance().flushState();
        AppSettings.getInstance().saveSettings();
    }
}
