/*
 * Runs on the UI thread to swap the cache's shared handler for a new main-looper one, clearing the
 * old queue, and posts a timeout.
 */
package com.calreren.sdk.cache;

import android.os.Handler;
import android.os.Looper;

import com.calreren.sdk.persistence.AppSettings;

    final class ScheduleTask implements Runnable {

        private PollTask owner;

        ScheduleTask(PollTask pollTask) {
            owner = pollTask;
        }

        public final void run() {
            if (owner.owner.handler != null) {
                owner.owner.handler.removeCallbacksAndMessages(null);
            }
            // The setting is in seconds, so a delay of 2 becomes 2000 ms.
            long delay = (long) AppSettings.getInstance().getLongpollDelay() * 1000L;
            owner.owner.handler = new Handler(Looper.getMainLooper());
            owner.owner.handler.postDelayed(new TimeoutTask(this), delay);
        }
    }
