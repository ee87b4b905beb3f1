/*
 * Checks that the user's answer to a location permission request reaches the scene environment.
 * Tapping the core scene's "services" element makes the activity ask for fine location, and the
 * test then replays Android's grant through onRequestPermissionsResult.
 */
package com.calreren.sdk.infra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import com.calreren.sdk.action.ActionTestBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

/** The camera's answer, which re-runs the waiting scan, is DeviceActionsTest's; here the location's. */
public class PermissionTest extends ActionTestBase {

    @Test
    public void locationAnswerReachesTheScene() throws Exception {
        start("core");
        tap("services");
        // The request follows the tap asynchronously, so the test polls until one is recorded.
        assertTrue(waitFor(() -> shadowOf(activity).getLastRequestedPermission() != null));
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);
        // the user allows it, and Android hands the answer to the activity
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The answer reuses the recorded request's code and permission array, so the activity
        // receives it as the reply to its own request.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(Boolean.TRUE, CalrerenCore.getInstance().settings.getEnvValue("location_service_accepted"));
    }
}
