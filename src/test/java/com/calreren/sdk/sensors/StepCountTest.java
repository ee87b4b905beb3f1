/*
 * Checks that step counter readings reach WebBridge. A test application registers a step counter
 * sensor with Robolectric's SensorManager shadow before the SDK starts. The test then sends an
 * event with a reading of 1234 to the sensor's listeners and reads the count back from WebBridge.
 */
package com.calreren.sdk.sensors;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.calreren.sdk.action.ActionTestBase;
import com.calreren.sdk.ui.activity.SettingsDialogTest;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** The shake that opens the settings dialog is SettingsDialogTest's; here the step counter. */
@Config(application = StepCountTest.StepCounterApp.class)
public class StepCountTest extends ActionTestBase {

    /** The same device with a step counter too. */
    public static class StepCounterApp extends SettingsDialogTest.DebugHostApp {
        @Override
        public void onCreate() {
            // The sensor is added before super.onCreate, so it already exists when the inherited
            // application's start-up runs.
            shadowOf((SensorManager) getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER));
            super.onCreate();
        }
    }

    @Test
    public void stepCountReachesTheBridge() throws Exception {
        start("core");
        SensorManager manager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        Sensor steps = manager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
        // The event reaches only listeners registered for this sensor. If none registered, the
        // count is not updated and the assertion fails.
        shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(steps, new float[] {1234f}).build(), steps);
        // The float reading 1234 is expected back as the long 1234.
        assertEquals(1234L, WebBridge.getInstance().getStepCount());
    }
}
