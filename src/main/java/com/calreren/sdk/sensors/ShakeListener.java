/*
 * Detects shakes from accelerometer readings and records the step counter total, keeping all state
 * in the WebBridge fields. A detected shake calls checkCachedScene on the current activity, if
 * there is one, at most once every two seconds.
 */
package com.calreren.sdk.sensors;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import com.calreren.sdk.infra.CalrerenCore;
import com.calreren.sdk.ui.activity.JGOMainActivity;

final class ShakeListener implements SensorEventListener
{
    private WebBridge detector;

    ShakeListener(WebBridge mBridge)
    {
        this.detector = mBridge;
    }

    @Override
    public final void onAccuracyChanged(final Sensor sensor, final int accuracy)
    {

    }

    @Override
    public final void onSensorChanged(final SensorEvent event)
    {
        if (event == null || event.sensor == null)
        {
            return;
        }

        switch (event.sensor.getType())
        {
            case Sensor.TYPE_ACCELEROMETER:
            {
                // Axis values are in m/s²; at rest, gravity alone gives a magnitude near 9.8.
                float x = event.values[0];
                float y = event.values[1];
                float z = event.values[2];

                this.detector.previousMagnitude = this.detector.magnitude;
                this.detector.magnitude = (float) Math.sqrt((x * x) + (y * y) + (z * z));

                float delta = this.detector.magnitude - this.detector.previousMagnitude;
                // Each change adds to 0.9 of the running value, so a single jolt decays while
                // repeated rises build up: three successive rises of 5 give 5, then 9.5, then
                // 13.55, which crosses the threshold below.
                this.detector.smoothedDelta = delta + (this.detector.smoothedDelta * 0.9F);

                if (Math.abs(this.detector.smoothedDelta) >= 12.0F)
                {
                    long now = System.currentTimeMillis();
                    // Shakes within 2000 ms of the last accepted one are ignored, so one long
                    // shake fires once.
                    if (now - this.detector.lastShakeTime >= 2000L)
                    {
                        this.detector.lastShakeTime = System.currentTimeMillis();

                        JGOMainActivity activity = CalrerenCore.getInstance().getActivity();

                        if (activity != null)
                        {
                            activity.checkCachedScene();
                        }
                    }
                }
                break;
            }
            case Sensor.TYPE_STEP_COUNTER:
            {
                // The sensor reports a running total since reboot, which is stored as a whole
                // number.
                this.detector.stepCount = (long) event.values[0];
                break;
            }
        }
    }
}
