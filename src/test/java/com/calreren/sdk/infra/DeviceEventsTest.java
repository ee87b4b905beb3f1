/*
 * Checks device events that arrive through Android rather than the scene. A USB card writer that
 * attaches receives the player id, written to the file the accessory exposes. A boot-completed
 * broadcast schedules the location poller again through the alarm manager.
 */
package com.calreren.sdk.infra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.calreren.sdk.AppTestBase;
import com.calreren.sdk.location.poller.LocationPoller;
import com.calreren.sdk.persistence.AppSettings;
import com.calreren.sdk.ui.activity.JGOMainActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowUsbManager;

import java.io.File;
import java.nio.file.Files;

public class DeviceEventsTest extends AppTestBase {

    @Test
    public void attachedCardWriterGetsThePlayerId() throws Exception {
        // The account number from the server variables becomes the player id.
        serve("variables.json", "{\"accountnumber\": \"12345\"}");
        serve("startup.json", "{\"app_id\": \"1\", \"start_template_id\": \"core\"}");
        ActivityController<JGOMainActivity> c = launch();
        // the server's account number is the player id
        assertTrue(waitFor(() -> "12345".equals(AppSettings.getInstance().getPlayerId())));
        UsbAccessory writer = new UsbAccessory("Calreren", "Card writer", "card", "1", "", "1");
        ShadowUsbManager usb = shadowOf((UsbManager) c.get().getSystemService(Context.USB_SERVICE));
        usb.setAttachedUsbAccessory(writer);
        // Without a granted permission the app could not open the accessory.
        usb.grantPermission(writer);
        Intent attached = new Intent(UsbManager.ACTION_USB_ACCESSORY_ATTACHED).putExtra(UsbManager.EXTRA_ACCESSORY, writer);
        // Android delivers it to the activity the package manager resolves, with an accessory filter in its meta-data
        ResolveInfo to = c.get().getPackageManager().resolveActivity(attached, PackageManager.GET_META_DATA);
        assertEquals(JGOMainActivity.class.getName(), to.activityInfo.name);
        // A non-zero value means the activity declares an accessory filter resource for this
        // action.
        assertTrue(to.activityInfo.metaData.getInt(UsbManager.ACTION_USB_ACCESSORY_ATTACHED) != 0);
        // Delivers the intent to the running activity as `onNewIntent`, the way Android would.
        c.newIntent(attached);
        File card = RuntimeEnvironment.getTempDirectory().createIfNotExists("usb-accessory").resolve("usb-accessory-file").toFile();
        // Waits until something has been written, then compares the whole content.
        assertTrue(waitFor(() -> card.length() > 0));
        // The written card data contains the player id 12345.
        assertEquals("%901000012345?", new String(Files.readAllBytes(card.toPath()), "UTF-8"));
    }

    @Test
    public void bootCompletedRearmsBackgroundLocationPolling() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Runs the main looper so the boot receiver handles the broadcast.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        // The next scheduled alarm's pending intent targets `LocationPoller`.
        assertEquals(LocationPoller.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }
}
