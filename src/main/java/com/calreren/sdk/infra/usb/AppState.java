package com.calreren.sdk.infra.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;

import com.calreren.sdk.infra.CalrerenCore;
import com.calreren.sdk.infra.Lifecycle;
import com.calreren.sdk.media.CommonUtils;
import com.calreren.sdk.media.StringUtils;
import com.calreren.sdk.reporting.LogCategory;
import com.calreren.sdk.reporting.ReportManager;
import com.calreren.sdk.ui.activity.JGOMainActivity;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Singleton that holds the one opened USB accessory, its descriptor and output stream, and whether
 * the player ID has been sent since the last reset.
 */
public class AppState implements Lifecycle
{
    /**
     * Package-private so UsbReceiver can compare it on detach and clear permissionRequested after
     * a permission result.
     */
    UsbAccessory accessory;
    boolean permissionRequested;
    private static AppState instance = null;
    private UsbManager usbManager;
    private PendingIntent permissionIntent;
    private ParcelFileDescriptor accessoryDescriptor;
    private FileOutputStream outputStream;
    private final BroadcastReceiver usbReceiver = new UsbReceiver(this);
    private boolean closing = false;
    private boolean playerIdWritten;

    private AppState()
    {

    }

    /**
     * Created lazily on the first call; later calls return the stored instance.
     */
    public static AppState getInstance()
    {
        if (AppState.instance == null)
        {
            synchronized (AppState.class)
            {
                AppState.instance = new AppState();
            }
        }
        return AppState.instance;
    }

    /**
     * Clears playerIdWritten even when a close is already under way, so any accessory opened next
     * is sent the ID again.
     */
    final synchronized void closeAccessory()
    {
        playerIdWritten = false;

        // The closing flag keeps a re-entrant call from closing the descriptor twice.
        if (!closing)
        {
            closing = true;

            try
            {
                if (accessoryDescriptor != null)
                {
                    accessoryDescriptor.close();
                }
            }
            catch (IOException ignored)
            {
            }
            finally
            {
                // Cleared whether or not close threw, so openAccessory will open afresh instead of
                // treating the old descriptor as live.
                outputStream = null;
                accessoryDescriptor = null;
                accessory = null;
                closing = false;
            }
        }
    }

    /**
     * Does nothing without a stored accessory. Locks the receiver, the same monitor UsbReceiver
     * holds while handling a result, so at most one request is outstanding until that result
     * clears the flag.
     */
    private void requestPermission()
    {
        if (accessory != null)
        {
            synchronized (usbReceiver)
            {
                if (!permissionRequested)
                {
                    usbManager.requestPermission(accessory, permissionIntent);
                    permissionRequested = true;
                }
            }
        }
    }

    /**
     * No-op while both descriptor and accessory are set, so repeated attach or permission events
     * don't reopen the device.
     */
    public final synchronized void openAccessory(final UsbAccessory a)
    {
        if (accessoryDescriptor == null || accessory == null)
        {
            try
            {
                // A rejected open is swallowed; the descriptor stays null and nothing else is
                // assigned.
                accessoryDescriptor = usbManager.openAccessory(a);
            }
            catch (IllegalArgumentException ignored)
            {
            }

            if (accessoryDescriptor != null)
            {
                // The accessory is stored only after a descriptor was obtained, so a non-null
                // accessory always comes with an opened stream.
                accessory = a;
                FileDescriptor fd = accessoryDescriptor.getFileDescriptor();
                outputStream = new FileOutputStream(fd);
            }
        }
    }

    /**
     * An accessory attached while the activity stays resumed gets no onStart, so the player ID is
     * written here too.
     */
    public final void onAccessoryAttached(final UsbAccessory a)
    {
        openAccessory(a);
        writePlayerId();
    }

    @Override
    public final void onAppCreated()
    {

    }

    /**
     * Only the first listed accessory is considered; a null or empty list leaves everything
     * unchanged. usbManager must already be set by onActivityCreated.
     */
    @Override
    public final void onResume()
    {
        UsbAccessory a = null;

        UsbAccessory[] accessories = usbManager.getAccessoryList();

        if (accessories != null && accessories.length > 0)
        {
            a = accessories[0];
        }

        if (a != null)
        {
            if (usbManager.hasPermission(a))
            {
                openAccessory(a);
            }
            else
            {
                requestPermission();
            }
        }
    }

    @Override
    public final void onActivityCreated()
    {
        // Reset player ID (written to device)
        playerIdWritten = false;

        // Listen for USB permission results and accessory detaching
        JGOMainActivity activity = CalrerenCore.getInstance().getActivity();
        usbManager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);

        // This action string must match the filter below and the check in UsbReceiver, or
        // permission results are never delivered.
        // Mutable, since UsbManager adds the accessory and the answer to it (targets from API 31 on
        // must say which); the intent names this package, so only this app receives it.
        permissionIntent = PendingIntent.getBroadcast(activity, 0,
                new Intent("com.calreren.sdk.action.USB_PERMISSION").setPackage(activity.getPackageName()),
                android.os.Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.calreren.sdk.action.USB_PERMISSION");
        intentFilter.addAction(UsbManager.ACTION_USB_ACCESSORY_DETACHED);
        // From API 33 on a receiver for an app's own action must say it is not exported.
        if (android.os.Build.VERSION.SDK_INT >= 33)
        {
            activity.registerReceiver(usbReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        }
        else
        {
            activity.registerReceiver(usbReceiver, intentFilter);
        }
    }

    /**
     * Released on every pause; onResume opens it again.
     */
    @Override
    public final void onPause()
    {
        closeAccessory();
    }

    @Override
    public final void onDestroy()
    {
        // Reset player ID (written to device)
        playerIdWritten = false;
    }

    /**
     * Retries the write on each activity resume; a no-op once the ID has been written.
     */
    @Override
    public final void onStart()
    {
        writePlayerId();
    }

    @Override
    public final void onReset()
    {
        // Reset player ID (written to device)
        playerIdWritten = false;
    }

    @Override
    public final void onTrimMemory()
    {
        // unregisterReceiver throws IllegalArgumentException when the receiver isn't registered;
        // it is ignored so destroy always completes.
        try
        {
            CalrerenCore.getInstance().getActivity().unregisterReceiver(usbReceiver);
        }
        catch (IllegalArgumentException ignored)
        {

        }
    }

    @Override
    public final void onStop()
    {

    }

    public final void resetPlayerIdWritten()
    {
        playerIdWritten = false;
    }

    /**
     * A new account number is written to the card again.
     */
    public final void onAccountNumberChanged()
    {
        resetPlayerIdWritten();
        writePlayerId();
    }

    /**
     * Writes at most once per open accessory; later calls do nothing until playerIdWritten is
     * reset by close, stop, restart or resetPlayerIdWritten. Without permission it only asks, and
     * a later call retries.
     */
    public final synchronized void writePlayerId()
    {
        if (accessory != null && accessoryDescriptor != null && !playerIdWritten)
        {
            /* Check for SDK permission to access USB devices. */
            if (!usbManager.hasPermission(accessory))
            {
                requestPermission();
                return;
            }

            if (outputStream != null)
            {
                /* Write player ID to the USB accessory. */
                String accountNumber = CommonUtils.toStringValue(
                        CalrerenCore.getInstance().settings.getEnvValue("accountnumber"));
                // Falls back to the settings object when the environment value is empty.
                if (!StringUtils.isNotEmpty(accountNumber))
                {
                    accountNumber = CommonUtils.toStringValue(
                            CalrerenCore.getInstance().settings.getObject("accountnumber"));
                }

                if (StringUtils.isNotEmpty(accountNumber))
                {
                    // For example, if padding "12345" gives "000012345", the bytes sent are
                    // "%901000012345?".
                    String playerId = "%901" + StringUtils.padLeadingZeros(accountNumber, 9) + "?";

                    // On IOException the flag stays false, so the next call tries again.
                    try
                    {
                        outputStream.write(playerId.getBytes());
                        outputStream.flush();

                        playerIdWritten = true;

                        ReportManager.getInstance().logInfoSimple(LogCategory.USB, "written playerID to card successfully");
                    }
                    catch (IOException ignored)
                    {

                    }
                }
            }
        }
    }
}
