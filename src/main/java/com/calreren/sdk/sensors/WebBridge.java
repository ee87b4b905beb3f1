/*
 * Keeps one process-wide holder for motion readings. On app creation it registers a single
 * ShakeListener with the system sensor service for the accelerometer and step counter, and that
 * listener writes the package-private fields directly. The other lifecycle callbacks leave the
 * registration and the readings as they are.
 */
package com.calreren.sdk.sensors;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.calreren.sdk.infra.CalrerenCore;
import com.calreren.sdk.infra.Lifecycle;

/**
 * Lifecycle module that holds the motion readings: ShakeListener writes the accelerometer state
 * and the step count here, and beacon tracking reads the step count. The listener is registered
 * once per process, since steps are also needed while the app is in the background.
 */
public class WebBridge implements Lifecycle {
    /**
     * Created lazily by the first getInstance call and kept for the rest of the process.
     */
    private static WebBridge instance = null;

    // accelerometer state, written by ShakeListener
    float magnitude;
    float previousMagnitude;
    float smoothedDelta;
    long lastShakeTime;
    // cumulative steps since the device booted, as the step counter reports them
    long stepCount;

    private ShakeListener listener;

    private WebBridge() {
        // private so users will be forced to use getInstance
    }

    public static WebBridge getInstance() {
        if (instance == null) {
            synchronized (WebBridge.class) {
                instance = new WebBridge();
            }
        }
        return instance;
    }

    /**
     * Returns the counter as last written by ShakeListener, so it stays 0 until the first write; a
     * caller wanting steps over a span subtracts two readings.
     */
    public final long getStepCount() {
        return stepCount;
    }

    @Override
    public final void onAppCreated() {
        // A second onAppCreated returns here, so the listener is never registered twice. When the
        // sensor service is missing, the listener stays null, so a later call tries again.
        if (listener != null) {
            return;
        }
        Context context = CalrerenCore.getInstance().getContext();
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager == null) {
            return;
        }
        // One listener serves both sensors and gets this holder so it can write the readings into
        // it.
        listener = new ShakeListener(this);
        // A device without one of the sensors simply gets no readings of that kind.
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (accelerometer != null) {
            // The UI rate is faster than the normal rate given to the step counter, so shakes are
            // sampled more often than steps.
            sensorManager.registerListener(listener, accelerometer, SensorManager.SENSOR_DELAY_UI);
        }
        Sensor stepCounter = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
        if (stepCounter != null) {
            sensorManager.registerListener(listener, stepCounter, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    @Override
    public final void onActivityCreated() {
    }

    @Override
    public final void onResume() {
    }

    @Override
    public final void onStart() {
    }

    @Override
    public final void onStop() {
    }

    @Override
    public final void onPause() {
    }

    @Override
    public final void onDestroy() {
    }

    @Override
    public final void onTrimMemory() {
    }

    /**
     * A reset keeps the listener registered and the readings as they are.
     */
    @Override
    public final void onReset() {
    }
}
