/*
 * Drives the SDK's beacon fences through the AltBeacon manager under Robolectric, with the test
 * acting as the Bluetooth stack by calling the registered monitor and range notifiers itself. The
 * backend serves fences.json and the app launches. The test waits for one monitored region per
 * distinct UUID, then feeds scans and checks two things: the trigger calls the server records and
 * the fence ids the manager reports as active. Both tests read one server call log across the run,
 * so the first counts triggers from zero and the second counts from what it finds on entry.
 */
package com.calreren.sdk.location.beacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.calreren.example.ExampleApp;
import com.calreren.sdk.action.ActionTestBase;
import com.calreren.sdk.config.AppConfigBuilder;
import com.calreren.sdk.ui.activity.JGOMainActivity;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.stream.Collectors;

import backend.BackendServer;

/**
 * Runs the app variant whose account config turns beacons on, so the beacon setting reaches the
 * SDK's init.
 */
@Config(application = BeaconFenceTest.BeaconApp.class)
// the first test counts the server's triggers from its start
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BeaconFenceTest extends ActionTestBase {

    /** The example app, with beacons switched on in its account. */
    public static class BeaconApp extends ExampleApp {
        @Override
        protected AppConfigBuilder configure(AppConfigBuilder config) {
            // The config arrives as ExampleApp builds it; only the beacon switch is added before
            // build() runs.
            return config.setBeaconEnabled(true);
        }
    }

    /**
     * Region ids in these tests are the UUID strings themselves: regions are looked up below by
     * comparing getUniqueId with these.
     */
    static final String LOBBY = "e2c56db5-dffb-48d2-b060-d0f5a71096e0";
    static final String GATE = "f7826da6-4fa2-4e98-8024-bc5b71e0893e";

    // the desk (1, 12) and the hall (11, 2) must not be taken for each other
    private static final String BEACONS = "{\"beacons\": ["
            + "{\"id\": 7, \"label\": \"door\", \"uuid\": \"" + LOBBY + "\", \"major\": 1, \"minor\": 1},"
            + " {\"id\": 8, \"label\": \"desk\", \"uuid\": \"" + LOBBY + "\", \"major\": 1, \"minor\": 12},"
            + " {\"id\": 6, \"label\": \"hall\", \"uuid\": \"" + LOBBY + "\", \"major\": 11, \"minor\": 2},"
            + " {\"id\": 9, \"label\": \"bar\", \"uuid\": \"b9407f30-f5f8-466e-aff9-25556b57fe6d\", \"major\": 2, \"minor\": 1}]}";

    @Test
    public void aBeaconWinningSixOfTenScansIsEnteredAndBluetoothOffExitsIt() throws Exception {
        // Four beacons over two distinct UUIDs, so two monitored regions are awaited.
        serve("fences.json", BEACONS);
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric's package manager reports Bluetooth LE only when told to, so this is set
        // before the launch.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // The same BeaconManager instance the app's code gets for this application, so its regions
        // and notifiers can be read and driven from here.
        BeaconManager beacons = BeaconManager.getInstanceForApplication(app);
        ActivityController<JGOMainActivity> first = launch();
        assertTrue(waitFor(() -> beacons.getMonitoredRegions().size() == 2));
        // closed and opened again, with the bar beacon dropped from the list and a gate beacon added
        first.pause().stop().destroy();
        // Cuts the list just before the bar entry, keeping the hall entry's trailing comma, then
        // appends the gate entry and the closing brackets so the JSON stays valid.
        serve("fences.json", BEACONS.substring(0, BEACONS.indexOf(" {\"id\": 9")) + " {\"id\": 10, \"label\": \"gate\", \"uuid\": \""
                + GATE + "\", \"major\": 3, \"minor\": 1}]}");
        launch();
        // The bar's region must be gone and the gate's present: the set of ids has to equal
        // exactly {LOBBY, GATE}.
        assertTrue(waitFor(() -> beacons.getMonitoredRegions().stream().map(Region::getUniqueId).collect(Collectors.toSet())
                .equals(new HashSet<>(Arrays.asList(LOBBY, GATE)))));
        Region lobby = beacons.getMonitoredRegions().stream().filter(r -> r.getUniqueId().equals(LOBBY)).findFirst().get();
        // the Bluetooth stack's part: the region is entered, then scans see the desk beacon
        for (MonitorNotifier n : beacons.getMonitoringNotifiers()) {
            n.didEnterRegion(lobby);
        }
        Beacon desk = new Beacon.Builder().setId1(LOBBY).setId2("1").setId3("12").setRssi(-60).build();
        // the first scan makes it the candidate; it is entered on its sixth hit
        for (int scan = 1; scan <= 7; scan++) {
            // Checked before each scan, so it sees the state after zero to six scans; the seventh
            // scan (the candidate scan plus six hits) is the one that enters.
            assertEquals("", BeaconFenceManager.getInstance().describeActiveFenceIds());
            for (RangeNotifier n : beacons.getRangingNotifiers()) {
                n.didRangeBeaconsInRegion(Collections.singleton(desk), lobby);
            }
        }
        // An absolute count of one holds only because the NAME_ASCENDING order runs this test
        // first.
        assertTrue(waitFor(() -> server.calls("trigger").size() == 1));
        BackendServer.Call enter = server.calls("trigger").get(0);
        // Fence 8 is the desk; major and minor joined without a separator give "112" for both the
        // desk (1, 12) and the hall (11, 2), so fence 6 here would mean the two were confused.
        assertEquals("8", enter.params.get("fence_id"));
        assertEquals("beacon_enter", enter.params.get("event"));
        // The header lists each active fence id followed by a comma.
        assertEquals("8,", enter.headers.get("x-calreren-in-beacons"));
        // then the door beacon is nearest: it becomes the candidate, and it too is entered on its sixth hit
        Beacon door = new Beacon.Builder().setId1(LOBBY).setId2("1").setId3("1").setRssi(-60).build();
        for (int scan = 1; scan <= 7; scan++) {
            // The desk stays active while the door collects its hits.
            assertEquals("8,", BeaconFenceManager.getInstance().describeActiveFenceIds());
            for (RangeNotifier n : beacons.getRangingNotifiers()) {
                n.didRangeBeaconsInRegion(Collections.singleton(door), lobby);
            }
        }
        // After seven door scans the door has replaced the desk; two further triggers come with
        // that switch.
        assertEquals("7,", BeaconFenceManager.getInstance().describeActiveFenceIds());
        assertTrue(waitFor(() -> server.calls("trigger").size() == 3));

        // The broadcast reports the radio going off; the active door fence is expected to be left
        // with a fourth trigger.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        assertTrue(waitFor(() -> server.calls("trigger").size() == 4));
        assertEquals("beacon_exit", server.calls("trigger").get(3).params.get("event"));
        assertEquals("off", server.calls("trigger").get(3).headers.get("x-bluetooth"));
    }

    @Test
    public void aLoginWhileABeaconIsSurelyInRangeReportsNoExit() throws Exception {
        serve("fences.json", BEACONS);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BeaconManager beacons = BeaconManager.getInstanceForApplication(app);
        // Baselines taken first, since the earlier test's calls are still in the server's log.
        int triggers = server.calls("trigger").size();
        int submits = server.calls("submit").size();
        // Opens the loc_login scene, which holds the signIn control tapped below.
        start("loc_login");
        assertTrue(waitFor(() -> beacons.getMonitoredRegions().size() == 2));
        Region lobby = beacons.getMonitoredRegions().stream().filter(r -> r.getUniqueId().equals(LOBBY)).findFirst().get();
        for (MonitorNotifier n : beacons.getMonitoringNotifiers()) {
            n.didEnterRegion(lobby);
        }
        Beacon desk = new Beacon.Builder().setId1(LOBBY).setId2("1").setId3("12").setRssi(-60).build();
        for (int scan = 1; scan <= 7; scan++) {
            for (RangeNotifier n : beacons.getRangingNotifiers()) {
                n.didRangeBeaconsInRegion(Collections.singleton(desk), lobby);
            }
        }
        // The desk's entry adds exactly one trigger.
        assertTrue(waitFor(() -> server.calls("trigger").size() == triggers + 1));
        // the login drops the fences; the desk won six of the last ten scans, so it is not reported left
        tap("signIn");
        // Waits until the login's submit has reached the server and the active fence list is
        // empty.
        assertTrue(waitFor(() -> server.calls("submit").size() > submits
                && BeaconFenceManager.getInstance().describeActiveFenceIds().isEmpty()));
        // Gives any late exit call a second to arrive before the count is checked.
        pause(1000);
        // Still only the entry: dropping the fences at login must not send a beacon_exit.
        assertEquals(triggers + 1, server.calls("trigger").size());
    }
}
