/*
 * Turns USB broadcasts into calls on the shared AppState. A permission answer opens the accessory
 * when it is granted, and an attach opens it. A detach closes it only when it is the accessory
 * AppState holds open.
 */
package com.calreren.sdk.infra.usb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;

final class UsbReceiver extends BroadcastReceiver
{
    private AppState manager;

    UsbReceiver(AppState m)
    {
        this.manager = m;
    }

    @Override
    public final void onReceive(final Context context, final Intent intent)
    {
        String action = intent.getAction();

        if ("com.calreren.sdk.action.USB_PERMISSION".equals(action))
        {
            // Locks this receiver, which is the same object AppState.requestPermission locks, so
            // setting and clearing permissionRequested cannot interleave.
            synchronized (this)
            {
                UsbAccessory accessory = intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);

                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
                {
                    this.manager.openAccessory(accessory);
                }

                // Cleared whether permission was granted or denied, so the next resume or write
                // may ask again.
                this.manager.permissionRequested = false;
            }
        }
        else if (UsbManager.ACTION_USB_ACCESSORY_ATTACHED.equals(action))
        {
            UsbAccessory accessory = intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
            this.manager.openAccessory(accessory);
        }
        else if (UsbManager.ACTION_USB_ACCESSORY_DETACHED.equals(action))
        {
            UsbAccessory accessory = intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);

            // Detaching some other accessory leaves the open one untouched.
            if (accessory != null && accessory.equals(this.manager.accessory))
            {
                this.manager.closeAccessory();
            }
        }
    }
}
