/*
 * Taps components on the act_device scene and checks their effects outside the scene. These are
 * activities started for links, permission requests, the scanner round trip with its result fed to
 * a follow-up action, the debug settings dialog, and the pause event reaching a host observer.
 */
package com.calreren.sdk.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.calreren.example.ExampleApp;
import com.calreren.sdk.ObservableText;
import com.calreren.sdk.SdkEntry;
import com.calreren.sdk.infra.CalrerenCore;
import com.calreren.sdk.ui.activity.JGOScannerActivity;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

public class DeviceActionsTest extends ActionTestBase {

    /**
     * Taps, waits for a started activity, then takes it off the queue and returns action and data,
     * for example "android.intent.action.DIAL tel:5550100".
     */
    private String started(String name) {
        tap(name);
        assertTrue(waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent.getAction() + " " + intent.getData();
    }

    /** http, tel, email and sms start the browser, dialer, mail and SMS apps. */
    @Test
    public void startsExternalApps() throws Exception {
        start("act_device");
        // Each started call consumes its intent, so the four checks match the four starts in
        // order.
        assertEquals(Intent.ACTION_VIEW + " http://example.test/a", started("web"));
        assertEquals(Intent.ACTION_DIAL + " tel:5550100", started("call"));
        assertEquals(Intent.ACTION_SENDTO + " mailto:ann@example.test", started("mail"));
        assertEquals(Intent.ACTION_SENDTO + " smsto:5550101", started("text"));
    }

    /** prompt_for_services accepts push and asks for the location permission. */
    @Test
    public void promptsForServices() throws Exception {
        start("act_device");
        tap("prompt");
        // The request is only checked, never answered; the push acceptance is read from the SDK's
        // settings right after.
        assertTrue(waitFor(() -> shadowOf(activity).getLastRequestedPermission() != null));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        assertEquals(Boolean.TRUE, CalrerenCore.getInstance().settings.getEnvValue("push_service_accepted"));
    }

    /** qr_scan asks for the camera, opens the scanner and feeds its value into the follow-up action. */
    @Test
    public void scansIntoFollowUpAction() throws Exception {
        start("act_device");
        tap("scan");
        assertTrue(waitFor(() -> shadowOf(activity).getLastRequestedPermission() != null));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        // The grant is recorded and the result is handed to the activity by hand, as no system
        // dialog answers in the test.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        // the permission request itself is started for a result too, with no component
        ShadowActivity.IntentForResult[] scanner = new ShadowActivity.IntentForResult[1];
        // Results without a component are skipped until the scanner's intent arrives; the
        // one-element array holds it because the lambda cannot assign a local.
        assertTrue(waitFor(() -> {
            ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
            if (next != null && next.intent.getComponent() != null) {
                scanner[0] = next;
            }
            return scanner[0] != null;
        }));
        assertEquals(JGOScannerActivity.class.getName(), scanner[0].intent.getComponent().getClassName());
        // The scanner's result carries the code under qr_scan_result, and the follow-up action
        // writes it to out.
        shadowOf(activity).receiveResult(scanner[0].intent, Activity.RESULT_OK, new Intent().putExtra("qr_scan_result", "ABC-123"));
        assertTrue(waitFor(() -> "ABC-123".equals(textOf("out"))));
    }

    /** A host app built with debug on (the jgo_is_debug meta-data). */
    public static class DebugApp extends ExampleApp {
        @Override
        public void onCreate() {
            // The meta-data is set before super.onCreate, so it is in place when ExampleApp
            // initialises the SDK.
            Bundle meta = new Bundle();
            meta.putBoolean("jgo_is_debug", true);
            shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName()).applicationInfo.metaData = meta;
            super.onCreate();
        }
    }

    /** change_property opens the settings dialog, showing the server the app talks to. */
    @Test
    @Config(application = DebugApp.class)
    public void opensSettings() throws Exception {
        start("act_device");
        tap("settings");
        assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        TextView serverField = ShadowAlertDialog.getLatestAlertDialog().findViewById(30002);
        // The field shows the address AppTestBase gave ExampleApp, which ExampleApp wrote into the
        // SDK's settings.
        assertEquals(server.address(), serverField.getText().toString());
    }

    /** pause_calreren closes the SDK's screen and tells the host's observers. */
    @Test
    public void pausesToHost() throws Exception {
        List<Object> events = new ArrayList<>();
        // The observer is added before start, and each event's text is collected in order of
        // arrival.
        new SdkEntry().addObserver((o, arg) -> events.add(((ObservableText) o).getText()));
        start("act_device");
        tap("pause");
        // The activity finishing shows that the SDK's screen closed.
        assertTrue(waitFor(activity::isFinishing));
        // Exactly one event, jgo_pause, reached the host.
        assertEquals("[jgo_pause]", events.toString());
    }
}
