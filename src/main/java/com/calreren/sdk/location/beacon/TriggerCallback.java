/*
 * Handles the reply to a beacon trigger request. A response logs success with the fence id and,
 * while the app is in the background, calls ReportManager.sendReports; onError does nothing. The
 * reporter passed to the constructor is not kept, only the fence id.
 */
package com.calreren.sdk.location.beacon;

import com.android.volley.VolleyError;
import com.calreren.sdk.fence.ResponseListener;
import com.calreren.sdk.infra.CalrerenCore;
import com.calreren.sdk.reporting.LogCategory;
import com.calreren.sdk.reporting.ReportManager;

final class TriggerCallback implements ResponseListener
{
    private int fenceId;

    TriggerCallback(BeaconEventReporter reporter, int fenceId)
    {
        this.fenceId = fenceId;
    }

    @Override
    public final void onError(VolleyError error, Object obj)
    {
    }

    @Override
    public final void onResponse(org.json.simple.JSONObject response, Object obj)
    {
        ReportManager.getInstance().logInfoSimple(LogCategory.BEACON_TRIGGER, "trigger successful for " + fenceId);

        // In the foreground no sendReports call is made from here.
        if (!CalrerenCore.getInstance().isResumed())
        {
            ReportManager.getInstance().sendReports();
        }
    }
}
