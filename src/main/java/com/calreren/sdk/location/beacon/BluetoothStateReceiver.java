/*
 * Reacts to system Bluetooth state broadcasts by updating BeaconFenceManager's bluetoothEnabled
 * flag and the stored Bluetooth status, then restarting or ending beacon monitoring.
 * BeaconFenceManager registers it in onActivityCreated and unregisters it in onTrimMemory.
 */
package com.calreren.sdk.location.beacon;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calreren.sdk.persistence.AppSettings;

final class BluetoothStateReceiver extends BroadcastReceiver
{
    private BeaconFenceManager manager;

    BluetoothStateReceiver(BeaconFenceManager beaconFenceManager)
    {
        manager = beaconFenceManager;
    }

    @Override
    public final void onReceive(Context context, Intent intent)
    {
        if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED))
        {
            // A missing extra defaults to ERROR, which, like the turning-on state, matches no case
            // and changes nothing.
            int extraState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            switch (extraState)
            {
                case BluetoothAdapter.STATE_ON:
                    manager.bluetoothEnabled = true;
                    AppSettings.getInstance().setBluetoothStatus(manager.bluetoothEnabled);
                    if (BeaconFenceManager.isEnabled())
                    {
                        // Rebuilding without clearing keeps existing trackers and adds regions for
                        // any new UUIDs before monitoring starts.
                        manager.rebuildRegions(false);
                        manager.startMonitoringRegions();
                    }
                    break;

                case BluetoothAdapter.STATE_OFF:
                case BluetoothAdapter.STATE_TURNING_OFF:
                    // TURNING_OFF already counts as off. The flag must be false before
                    // exitAllFences, which returns early while bluetoothEnabled is true.
                    manager.bluetoothEnabled = false;
                    AppSettings.getInstance().setBluetoothStatus(manager.bluetoothEnabled);
                    if (BeaconFenceManager.isEnabled())
                    {
                        manager.exitAllFences();
                    }
                    break;
            }
        }
    }

}
