/*
 * When the long-poll delay elapses, asks the current activity to show a message with null text.
 */
package com.calreren.sdk.cache;

import com.calreren.sdk.infra.CalrerenCore;

final class TimeoutTask implements Runnable {

    TimeoutTask(ScheduleTask scheduleTask) {

    }

    @Override
    public final void run() {
        CalrerenCore.getInstance().getActivity().showMessageOnUi((String) null);
    }

}
