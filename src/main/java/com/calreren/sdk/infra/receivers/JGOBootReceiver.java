/*
 * Reacts to any broadcast it receives, without checking the action, by asking the FenceManager
 * singleton to schedule its next update.
 */
package com.calreren.sdk.infra.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calreren.sdk.location.fences.FenceManager;

public class JGOBootReceiver extends BroadcastReceiver
{
    @SuppressWarnings("unused")
    private static final String TAG = JGOBootReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Any exception is swallowed, so a failed schedule never crashes the receiving process,
        // and nothing is retried here.
        try
        {
            FenceManager.getInstance().scheduleNextUpdate();
        }
        catch (Exception ignored)
        {
        }
    }
}
