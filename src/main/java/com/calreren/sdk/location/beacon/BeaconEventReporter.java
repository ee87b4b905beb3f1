/*
 * Reports beacon fence enter and exit events for one shared instance. Each report checks and flips
 * the fence's status, persists beacon state, writes an info log entry, then posts a "trigger"
 * request whose reply goes to a TriggerCallback. Status 1 marks a fence as entered and 2 as
 * exited, so a repeated enter or exit returns before doing anything. Both report methods are
 * synchronized on the instance, so the status check and the update cannot interleave between
 * threads.
 */
package com.calreren.sdk.location.beacon;

import com.calreren.sdk.fence.ApiClient;
import com.calreren.sdk.fence.ResponseListener;
import com.calreren.sdk.persistence.StatePersister;
import com.calreren.sdk.reporting.LogCategory;
import com.calreren.sdk.reporting.ReportManager;
import com.calreren.sdk.scene.VariableStore;

import java.util.HashMap;
import java.util.Locale;

public class BeaconEventReporter
{
    private static final String TAG = BeaconEventReporter.class.getSimpleName();

    /*
    Singleton
     */

    private static BeaconEventReporter instance = null;

    private BeaconEventReporter()
    {
    }

    public static BeaconEventReporter getInstance()
    {
        if (instance == null)
        {
            synchronized (BeaconEventReporter.class)
            {
                instance = new BeaconEventReporter();
            }
        }
        return instance;
    }

    private void sendTriggerEvent(HashMap<String, String> reportParams, int fenceId)
    {
        // The same map object is passed as both headers and params, so fence_id and event go out
        // in both; fenceId is kept only for the callback's success log.
        String urlString = VariableStore.apiUrl("trigger");
        HashMap<String, String> headers = reportParams;
        HashMap<String, String> params = reportParams;

        ResponseListener listener = new TriggerCallback(this, fenceId);

        ApiClient.getInstance().requestWith(listener, headers, "trigger", urlString, null, params);
    }

    public final synchronized void reportEnter(BeaconFence fence)
    {
        // Status 1 means already entered; returning here keeps a repeated enter from logging or
        // posting a second trigger.
        if(fence.getFenceStatus() == 1)
        {
            return;
        }

        fence.setFenceStatus(1);
        // State is saved before the network call, so the stored status does not depend on how the
        // trigger request ends.
        StatePersister.getInstance().saveBeacons();

        HashMap<String, String> params = new HashMap<>();
        params.put("fence_id", Integer.toString(fence.getFenceId()));

        String message = String.format(Locale.US, "ENTER BeaconRegion: %s/%d/%d", fence.getLabel(), fence.getMajor(), fence.getMinor());
        ReportManager.getInstance().logInfoWithParams(LogCategory.BEACON_ENTER, message, params);

        // The event key is added after logging, so the log params hold only fence_id while the
        // trigger request carries both keys.
        params.put("event", "beacon_enter");

        String html = fence.getTrigger();
        sendTriggerEvent(params, fence.getFenceId());
    }

    public final synchronized void reportExit(BeaconFence fence)
    {
        if(fence.getFenceStatus() == 2)
        {
            return;
        }

        // The fence's uuid is handed to the manager's removeLabel before the status becomes 2 and
        // is saved.
        BeaconFenceManager.getInstance().removeLabel(fence.getUuid());

        fence.setFenceStatus(2);
        StatePersister.getInstance().saveBeacons();

        HashMap<String, String> params = new HashMap<>();
        params.put("fence_id", Integer.toString(fence.getFenceId()));

        String message = String.format(Locale.US, "EXIT BeaconRegion: %s/%d/%d", fence.getLabel(), fence.getMajor(), fence.getMinor());
        ReportManager.getInstance().logInfoWithParams(LogCategory.BEACON_EXIT, message, params);

        params.put("event", "beacon_exit");

        String html = fence.getTrigger();
        sendTriggerEvent(params, fence.getFenceId());
    }
}
