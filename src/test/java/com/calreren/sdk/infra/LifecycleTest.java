/*
 * Checks that the main activity's lifecycle reaches the SDK's modules by stepping a launched
 * activity through pause, stop and destroy, and looking at the files, preferences and broadcast
 * receivers each step leaves behind. A second test runs under a host app that seeds stored
 * settings before the SDK starts, then checks the first startup request. Both tests go through
 * startAt, which serves a startup answer naming the scene, launches, and waits for that scene to
 * show.
 */
package com.calreren.sdk.infra;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.calreren.example.ExampleApp;
import com.calreren.sdk.AppTestBase;
import com.calreren.sdk.ui.activity.JGOMainActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;

/** Reset and restart, from a newer reset id, are fence.ApiClientTest's. */
public class LifecycleTest extends AppTestBase {

    /**
     * The wait checks that the content model is non-null before reading its id, because the
     * visible scene has no model until its content loads; the controller is returned so the caller
     * can drive the later lifecycle steps.
     */
    ActivityController<JGOMainActivity> startAt(String sceneId) throws Exception {
        serve("startup.json", "{\"app_id\": \"1\", \"start_template_id\": \"" + sceneId + "\"}");
        ActivityController<JGOMainActivity> c = launch();
        assertTrue(waitFor(() -> c.get().getVisibleScene().getContentModel() != null
                && sceneId.equals(c.get().getVisibleScene().getContentModel().getId())));
        return c;
    }

    /**
     * Matches by action alone, so it is true if any registered receiver's filter holds the USB
     * permission action, whichever component registered it.
     */
    private static boolean usbReceiverRegistered() {
        for (org.robolectric.shadows.ShadowApplication.Wrapper w
                : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (w.intentFilter.hasAction("com.calreren.sdk.action.USB_PERMISSION")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void activityLifecycleReachesTheModules() throws Exception {
        ActivityController<JGOMainActivity> c = startAt("core");
        Context app = RuntimeEnvironment.getApplication();
        File files = app.getFilesDir();
        assertTrue(usbReceiverRegistered());                       // AppState.onActivityCreated
        c.pause();
        assertTrue(new File(files, "report.txt").exists());        // ReportManager.onPause
        c.stop();
        assertTrue(new File(files, "templates.ser").exists());     // StatePersister.onDestroy
        // The scene stack is stored as a comma-terminated list, so a stack holding only "core"
        // reads "core,".
        assertTrue(app.getSharedPreferences("JGOSettings", 0).getString("scene_stack", "").startsWith("core,"));
        c.destroy();
        assertFalse(usbReceiverRegistered());                      // AppState.onTrimMemory
    }

    /** The host app, started after a run that stored a location fix and a minimum version of 10.0, above the current 3.0.0 by number though not as text. */
    public static class UpgradeApp extends ExampleApp {
        @Override
        public void onCreate() {
            // commit() writes synchronously, so the values are stored before super.onCreate()
            // starts the SDK.
            getSharedPreferences("JGOSettings", MODE_PRIVATE).edit()
                    .putString("force_upgrade_minimum_version", "10.0")
                    .putFloat("gps_latitude", 1.5f).putFloat("gps_longtiude", 2.5f)
                    .putLong("gps_timestamp", System.currentTimeMillis()).commit();
            super.onCreate();
        }
    }

    @Test
    @Config(application = UpgradeApp.class)
    public void olderVersionThanTheMinimumResetsAtStart() throws Exception {
        startAt("core");
        // the reset dropped the stored fix
        assertFalse(server.calls("startup").get(0).headers.containsKey("x-gps-location"));
    }
}
