/*
 * Follows foreground location from no permission to a stored fix. With both providers enabled but
 * permission not granted, the first scene request reports location services as off. Granting
 * permission through the activity's result callback then starts updates on both the GPS and
 * network providers, and one simulated fix ends the polling and is stored in AppSettings.
 */
package com.calreren.sdk.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;

import com.calreren.sdk.AppTestBase;
import com.calreren.sdk.location.fences.FenceTest;
import com.calreren.sdk.persistence.AppSettings;
import com.calreren.sdk.ui.activity.JGOMainActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

public class ForegroundLocationTest extends AppTestBase {

    @Test
    public void grantingPermissionStartsPollingAndTheFixIsStored() {
        Context app = RuntimeEnvironment.getApplication();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);

        JGOMainActivity activity = launch().get();
        assertTrue(waitFor(() -> !server.calls("scene").isEmpty()));
        // no permission yet: the start refreshed the status to off
        assertEquals("off", server.calls("scene").get(0).headers.get("x-location-services"));

        shadowOf((Application) app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(1338, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // Idling the main looper runs work that the permission result posted, so the location
        // request can be made before the wait starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(waitFor(() -> !shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty()));
        // One listener per provider: GPS and network are polled at the same time.
        assertEquals(1, shadowOf(lm).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).size());

        shadowOf(lm).simulateLocation(FenceTest.at(40.5, -73.25));
        // All listeners are gone after a single fix, so polling stops at the first fix rather than
        // continuing.
        assertTrue(waitFor(() -> shadowOf(lm).getLocationUpdateListeners().isEmpty()));

        assertTrue(waitFor(() -> AppSettings.getInstance().hasLocation()));
        assertEquals(40.5, AppSettings.getInstance().getGpsLatitude(), 1e-9);
        // Storing the fix also turns the status on, the opposite of the "off" header sent before
        // the grant.
        assertTrue(AppSettings.getInstance().isLocationServicesStatus());
    }
}
