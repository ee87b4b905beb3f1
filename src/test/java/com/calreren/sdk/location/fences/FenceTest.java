/*
 * Covers geographic fences. The server's fences.json list becomes FenceManager's fence map, and
 * the next list replaces it whole. Play services geofence transitions arrive through
 * JGOFenceTransitionsIntentService, foreground fixes and turning location services off produce
 * enter and exit triggers, and a login clears the fences. The static helpers fenceIds and at are
 * shared with other tests, and trigger waits on the backend's recorded calls.
 */
package com.calreren.sdk.location.fences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.calreren.sdk.action.ActionTestBase;
import com.calreren.sdk.location.poller.BackgroundPollTest;
import com.calreren.sdk.ui.activity.JGOMainActivity;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.LocationServices;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import backend.BackendServer;

public class FenceTest extends ActionTestBase {

    /** A 500 m circle (1) and a square (2) that both hold 40.001,-74.0. */
    public static final String FENCES = "{\"circles\": [{\"fence_id\": 1, \"label\": \"park\", \"ttl\": 60,"
            + " \"center\": {\"latitude\": 40.0, \"longitude\": -74.0}, \"radius\": 500}],"
            + " \"polys\": [{\"fence_id\": 2, \"label\": \"block\", \"ttl\": 60, \"points\": ["
            + "{\"latitude\": 40.0, \"longitude\": -74.004}, {\"latitude\": 40.0, \"longitude\": -73.996},"
            + " {\"latitude\": 40.004, \"longitude\": -73.996}, {\"latitude\": 40.004, \"longitude\": -74.004}]}]}";

    /**
     * The keys are copied into a new set so a later change to the manager's map cannot alter a
     * comparison; a null map, before any list has loaded, gives an empty set.
     */
    public static Set<String> fenceIds() {
        HashMap<String, Fence> fences = FenceManager.getInstance().getFences();
        return fences == null ? new HashSet<String>() : new HashSet<>(fences.keySet());
    }

    /** A fresh GPS fix. */
    public static Location at(double lat, double lon) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setTime(System.currentTimeMillis());
        return fix;
    }

    /** The n-th trigger the server got, once there (the server lives as long as the test class). */
    private static BackendServer.Call trigger(int n) {
        // A size above n means index n exists; for example, n = 0 waits for the first call.
        assertTrue(waitFor(() -> server.calls("trigger").size() > n));
        return server.calls("trigger").get(n);
    }

    @Test
    public void theServersNextListReplacesTheFences() throws Exception {
        serve("fences.json", FENCES);
        ActivityController<JGOMainActivity> controller = launch();
        assertTrue(waitFor(() -> fenceIds().equals(Set.of("1", "2"))));

        // The circle is renamed to id 3, and the regex cuts everything from ", \"polys" to the end
        // and closes the object with "}", leaving only the circle. The expected set {"3"} shows
        // the old ids 1 and 2 are dropped, not merged.
        serve("fences.json", FENCES.replace("\"fence_id\": 1", "\"fence_id\": 3").replaceAll(", \"polys.*", "}"));
        // Stopping and starting again without a destroy is enough to fetch the list again.
        controller.pause().stop().start().resume();
        assertTrue(waitFor(() -> fenceIds().equals(Set.of("3"))));
    }

    @Test
    public void aGeofenceTransitionFromPlayServicesIsReported() throws Exception {
        serve("fences.json", FENCES);
        launch();
        Application app = RuntimeEnvironment.getApplication();
        // Play services' side: what was registered for the transitions service, and an enter seen there
        Intent service = new Intent(app, JGOFenceTransitionsIntentService.class);
        // FLAG_NO_CREATE yields null until a matching PendingIntent exists, so polling it shows
        // when geofences were registered; the same request code 0 and intent are needed for a
        // match.
        assertTrue(waitFor(() -> PendingIntent.getService(app, 0, service, PendingIntent.FLAG_NO_CREATE
                | PendingIntent.FLAG_MUTABLE) != null));
        PendingIntent registered = PendingIntent.getService(app, 0, service, PendingIntent.FLAG_NO_CREATE
                | PendingIntent.FLAG_MUTABLE);
        assertTrue(waitFor(() -> LocationServices.GeofencingApi.getGeofences(registered).size() == 2));
        // Index 1 is the square, registered as an enclosing circle whose centre latitude 40.002
        // lies midway between its 40.0 and 40.004 edges.
        Geofence.Region polygon = (Geofence.Region) LocationServices.GeofencingApi.getGeofences(registered).get(1);
        assertEquals(40.002, polygon.latitude, 1e-3);

        int seen = server.calls("trigger").size();
        // into the square's enclosing circle but not the square, and out again: neither is reported
        deliver(registered, Geofence.GEOFENCE_TRANSITION_ENTER, "2", at(40.0045, -74.0));
        deliver(registered, Geofence.GEOFENCE_TRANSITION_EXIT, "2", at(40.01, -74.0));
        // Idling lets any trigger from the two deliveries above be sent now, where it would take
        // index seen and fail the checks on fence 1.
        idle(500);
        deliver(registered, Geofence.GEOFENCE_TRANSITION_ENTER, "1", at(40.001, -74.0));
        // Latitude 40.001 is about 111 m north of the circle's centre, well inside its 500 m
        // radius.
        assertEquals("1", trigger(seen).params.get("fence_id"));
        assertEquals("fence_enter", trigger(seen).params.get("event"));
    }

    /** Play services reports a transition to the service registered for it. */
    private static void deliver(PendingIntent registered, int transition, String fenceId, Location fix) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Clearing first makes getNextStartedService return the start caused by this send.
        shadowOf(app).clearStartedServices();
        registered.send(app, 0, new Intent()
                .putExtra(GeofencingEvent.EXTRA_TRANSITION, transition)
                .putExtra(GeofencingEvent.EXTRA_REQUEST_IDS, new String[]{fenceId})
                .putExtra(GeofencingEvent.EXTRA_TRIGGERING_LOCATION, fix));
        // Robolectric records a started service without running it, so the recorded intent is
        // handled on a built instance, synchronously.
        Robolectric.buildIntentService(JGOFenceTransitionsIntentService.class, shadowOf(app).getNextStartedService())
                .create().handleIntent();
    }

    @Test
    public void enteredFencesTravelInHeadersAndLocationOffExitsThem() throws Exception {
        serve("fences.json", FENCES);
        BackgroundPollTest.grantLocation();
        launch();
        assertTrue(waitFor(() -> fenceIds().size() == 2));
        int seen = server.calls("trigger").size();
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // simulateLocation reaches only registered listeners, so the fix waits until GPS updates
        // are requested.
        assertTrue(waitFor(() -> !shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty()));
        shadowOf(lm).simulateLocation(at(40.001, -74.0));
        // the circle is left to Play services while it is connected; the polygon is checked here
        assertEquals("2", trigger(seen).params.get("fence_id"));
        assertEquals("fence_enter", trigger(seen).params.get("event"));
        assertEquals("2,", trigger(seen).headers.get("x-calreren-in-fences"));

        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // Advancing the main looper by 90 seconds lets delayed work run and notice that both
        // providers are off, which exits the square.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90));
        assertEquals("2", trigger(seen + 1).params.get("fence_id"));
        assertEquals("fence_exit", trigger(seen + 1).params.get("event"));
        assertEquals("", trigger(seen + 1).headers.get("x-calreren-in-fences"));
        assertEquals("off", trigger(seen + 1).headers.get("x-location-services"));
    }

    @Test
    public void aLoginResetsTheFences() throws Exception {
        serve("fences.json", FENCES);
        start("loc_login");
        assertTrue(waitFor(() -> fenceIds().size() == 2));
        tap("signIn");
        // Signing in from the loc_login scene submits the form; afterwards the fence map is empty.
        assertTrue(waitFor(() -> !server.calls("submit").isEmpty() && fenceIds().isEmpty()));
    }
}
