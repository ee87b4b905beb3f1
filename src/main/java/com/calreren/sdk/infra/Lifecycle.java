package com.calreren.sdk.infra;

/**
 * A module that CalrerenCore owns and notifies of app and activity events, in module list order.
 * onAppCreated runs once per process from CalrerenCore.initialize; the others follow the activity
 * that CalrerenCore is attached to.
 */
public interface Lifecycle {

    /** From CalrerenCore.initialize, once per process. */
    void onAppCreated();

    /** From CalrerenCore.attachActivity, when the main activity is created. */
    void onActivityCreated();

    /** From CalrerenCore.resume, first in the activity's onResume. */
    void onResume();

    /** From CalrerenCore.start, right after resume. */
    void onStart();

    /** From CalrerenCore.stop, in the activity's onPause. */
    void onStop();

    /** From CalrerenCore.pause, after stop, unless the app opened its own share or scan screen. */
    void onPause();

    /** From CalrerenCore.destroy, in the activity's onStop. */
    void onDestroy();

    /** From CalrerenCore.trimMemory, in the activity's onDestroy. */
    void onTrimMemory();

    /** From CalrerenCore.reset, when all local state is dropped. */
    void onReset();
}
