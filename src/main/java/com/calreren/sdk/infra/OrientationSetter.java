/*
 * Runnable that ScreenUtils.setOrientation posts to the UI thread. It applies a sensor-driven
 * orientation request to the given activity: code 1 allows landscape either way up, 2 allows any
 * orientation, and anything else gives portrait.
 */
package com.calreren.sdk.infra;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.ActivityInfo;

final class OrientationSetter implements Runnable {
    private int orientation;
    private Activity activity;

    OrientationSetter(int orientation, Activity activity) {
        this.orientation = orientation;
        this.activity = activity;
    }
    @SuppressLint("SwitchIntDef")

    @Override
    public final void run() {
        // Unknown codes, including 0, fall through to the portrait default.
        switch (orientation) {
            case 1:
                // landscape, either way up
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                break;
            case 2:
                // any orientation
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
                break;
            default:
                // default to portrait if orientation not set
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                break;
        }
    }
}
