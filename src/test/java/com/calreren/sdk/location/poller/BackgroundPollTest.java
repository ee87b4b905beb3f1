/*
 * Tests location polling while the app is closed. Destroying the activity arms an
 * ELAPSED_REALTIME_WAKEUP alarm, and firing it starts LocationPollerService. The service requests
 * a GPS fix, stores it, reports fence enters and exits, and arms the next alarm with a delay that
 * depends on the distance to the nearest fence. pollInBackground plays Android's part of one such
 * cycle, and nextPollIn reads the delay that cycle left.
 */
package com.calreren.sdk.location.poller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.SystemClock;

import com.calreren.sdk.AppTestBase;
import com.calreren.sdk.location.fences.FenceTest;
import com.calreren.sdk.ui.activity.JGOMainActivity;
import com.calreren.sdk.persistence.AppSettings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.HashSet;
import java.util.Set;

import backend.BackendServer;

public class BackgroundPollTest extends AppTestBase {

    /** Android's part: fires the next alarm, runs the service it starts, and the GPS answers. */
    static ShadowAlarmManager.ScheduledAlarm pollInBackground(double lat, double lon) {
        Application app = RuntimeEnvironment.getApplication();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // This is the earliest scheduled alarm, and the assertion fails if closing the app armed
        // none.
        ShadowAlarmManager.ScheduledAlarm alarm = nextAlarm();
        assertNotNull(alarm);
        // Cleared so that the started service read below is the one this alarm starts.
        shadowOf(app).clearStartedServices();
        shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).fireAlarm(alarm);
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        Intent started = shadowOf(app).getNextStartedService();
        // Robolectric only records started services, so the service is built from the recorded
        // intent and given a start command with start id 1.
        Robolectric.buildService(LocationPollerService.class, started).create().startCommand(0, 1);
        assertTrue(waitFor(() -> !shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty()));
        shadowOf(lm).simulateLocation(FenceTest.at(lat, lon));
        // The fired alarm is returned so callers can check its type and trigger time.
        return alarm;
    }

    static ShadowAlarmManager.ScheduledAlarm nextAlarm() {
        Application app = RuntimeEnvironment.getApplication();
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
    }

    /** Milliseconds until the next poll alarm, or -1 when none is armed. */
    static long nextPollIn() {
        ShadowAlarmManager.ScheduledAlarm alarm = nextAlarm();
        // triggerAtTime is on the elapsed-realtime clock, so subtracting the current elapsed time
        // gives the wait: an alarm set for 601,000 ms, read at 1,000 ms, gives 600,000 ms.
        return alarm == null ? -1 : alarm.triggerAtTime - SystemClock.elapsedRealtime();
    }

    /**
     * Called before launch, here and in FenceTest, so that the SDK's first check finds location
     * permitted and both providers enabled.
     */
    public static void grantLocation() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    @Test
    public void closingTheAppArmsAPollWhoseFixIsStored() {
        grantLocation();
        launch().pause().stop().destroy();
        long closed = SystemClock.elapsedRealtime();
        ShadowAlarmManager.ScheduledAlarm alarm = pollInBackground(41.25, -72.5);
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
        // The first poll is due ten minutes and one second after closing, 600,000 + 1,000 ms,
        // within 100 ms.
        assertEquals(closed + 10 * 60 * 1000 + 1000, alarm.triggerAtTime, 100);
        assertTrue(waitFor(() -> AppSettings.getInstance().hasLocation()
                && AppSettings.getInstance().getGpsLatitude() == 41.25));
        // with no fence near, the next poll is 4 hours away
        assertTrue(waitFor(() -> Math.abs(nextPollIn() - 4 * 3600 * 1000) < 2000));
    }

    /**
     * Collects the fence ids of trigger calls that carry the given event; because it is a set,
     * repeated reports of one fence count once.
     */
    private static Set<String> triggered(String event) {
        Set<String> ids = new HashSet<>();
        for (BackendServer.Call call : server.calls("trigger")) {
            if (event.equals(call.params.get("event"))) {
                ids.add(call.params.get("fence_id"));
            }
        }
        return ids;
    }

    @Test
    public void fixesInAndOutOfFencesReportEnterAndExitAndSetTheNextDelay() throws Exception {
        serve("fences.json", FenceTest.FENCES);
        grantLocation();
        ActivityController<JGOMainActivity> controller = launch();
        assertTrue(waitFor(() -> FenceTest.fenceIds().size() == 2));
        // The activity is destroyed so that the following fixes come only from background polls.
        controller.pause().stop().destroy();

        // The point 40.001,-74.0 lies in both the circle and the square, so both fences are
        // entered.
        pollInBackground(40.001, -74.0);
        assertTrue(waitFor(() -> triggered("fence_enter").equals(Set.of("1", "2"))));
        // after an event, the next poll follows a second later
        assertTrue(waitFor(() -> nextPollIn() > 0 && nextPollIn() <= 2000));

        // Half a degree of latitude north of both fences, so both are exited.
        pollInBackground(40.5, -74.0);
        assertTrue(waitFor(() -> triggered("fence_exit").equals(Set.of("1", "2"))));
        // 34 miles from the nearest fence: an hour
        assertTrue(waitFor(() -> Math.abs(nextPollIn() - 3600 * 1000) < 2000));
    }
}
