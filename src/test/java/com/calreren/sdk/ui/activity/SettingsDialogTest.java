/*
 * Runs the example host app as a debug build on a device with an accelerometer, and shakes it to
 * open the SDK's settings dialog. It checks which rows the dialog holds and what its server field
 * shows, then saves with data clearing on. DebugHostApp sets up the package metadata and the
 * sensor before the app's own start-up runs. shake feeds sensor events to whatever listeners the
 * activity has registered.
 */
package com.calreren.sdk.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Switch;

import com.calreren.example.ExampleApp;
import com.calreren.sdk.AppTestBase;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

@Config(application = SettingsDialogTest.DebugHostApp.class)
public class SettingsDialogTest extends AppTestBase {

    /** The example host app built with the debug flag, on a device with an accelerometer. */
    public static class DebugHostApp extends ExampleApp {
        @Override
        public void onCreate() {
            // The metadata goes on the mutable package info held by the shadow package manager,
            // and it is set before super.onCreate, so any read of it during the app's start-up
            // already sees the debug flag.
            ApplicationInfo app = shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName()).applicationInfo;
            app.metaData = new Bundle();
            app.metaData.putBoolean("jgo_is_debug", true);
            // The accelerometer is added before super.onCreate so it exists when the app starts;
            // shake later gets this same sensor back from getDefaultSensor.
            shadowOf((SensorManager) getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
            super.onCreate();
        }
    }

    private static void shake(JGOMainActivity activity) {
        SensorManager manager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Sends a resting reading of about one g along z and then a far larger one, in that order,
        // to every registered listener.
        for (float g : new float[] {9.8f, 30f}) {
            shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {0, 0, g}).build());
        }
    }

    @Test
    public void shakeOpensTheSettingsAndSavingRestartsAgainstTheServer() {
        JGOMainActivity activity = launch().get();
        assertTrue(waitFor(() -> activity.getCurrentScene() != null));
        shake(activity);
        assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNull(dialog.findViewById(30001));  // the property row belongs to debug builds of the SDK itself
        EditText serverField = dialog.findViewById(30002);
        // The server field shows the address the app is using, here the test backend's host:port.
        assertEquals(server.address(), serverField.getText().toString());
        assertNotNull(dialog.findViewById(30003));
        assertNotNull(dialog.findViewById(30005));
        assertTrue(dialog.<android.widget.TextView>findViewById(30006).getText().toString().startsWith("..."));
        ((Switch) dialog.findViewById(30004)).setChecked(true);  // clear data
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // One startup call came from the launch, so a second one shows that saving restarted the
        // SDK against the server in the field.
        assertTrue(waitFor(() -> server.calls("startup").size() == 2));
    }
}
