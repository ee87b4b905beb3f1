/*
 * Broadcast receiver that hands each received intent straight to
 * LocationPollerService.startPolling.
 */
package com.calreren.sdk.location.poller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class LocationPoller extends BroadcastReceiver{
    @Override
    public void onReceive(Context context, Intent intent) {
        LocationPollerService.startPolling(context, intent);
    }
}
