/*
 * Delivers a scan result to the QR scan action held by ActionHandler. It reposts itself every 25
 * ms until the core reports started. A null result then only resets the callback. Other text
 * replaces placeholders in the callback's scan arguments to build a new action; the callback is
 * reset, and the new action is submitted.
 */
package com.calreren.sdk.infra;

import android.os.Handler;

import com.calreren.sdk.action.Action;
import com.calreren.sdk.expression.ExpressionValues;
import com.calreren.sdk.media.Helpers;
import com.calreren.sdk.reporting.LogCategory;
import com.calreren.sdk.reporting.ReportManager;

final class ScanResultTask
  implements Runnable
{
  private String scanResult;
  private Handler handler;
  private ActionHandler owner;

  ScanResultTask(ActionHandler owner, String scanResult, Handler handler)
  {
    this.owner = owner;
    this.scanResult = scanResult;
    this.handler = handler;
  }

  @Override
  public final void run()
  {
    if (CalrerenCore.getInstance().started)
    {
      if (scanResult == null)
      {
        ActionQueue.getInstance();
        ActionQueue.finishAction(owner.callback);
      }
      else {
        ReportManager.getInstance().logInfoSimple(LogCategory.SCAN, "scanResult= " + scanResult);
        Action task = null;

        if ((owner.callback != null) && (!owner.callback.isDone()))
        {
          org.json.simple.JSONArray scanArgs = owner.callback.getScanArgs();
          org.json.simple.JSONArray newArgs = new org.json.simple.JSONArray();
          int size = scanArgs.size();

          // Rebuild the arguments, replacing the scan placeholder with the scanned value
          for (int i = 1; i < size; i++)
          {
            Object value = ExpressionValues.getElement(scanArgs, i);

            if ((value != null) && ((value instanceof String)) && (Helpers.textEquals((String)value, "qr_scan_value", false)))
            {
              value = scanResult;
            }
            if (value != null) {
              newArgs.add(value);
            }
          }
          task = Action.create(owner.callback.getScene(), newArgs);
        }

        // The callback is reset even when no new action was built because it was absent or already
        // done.
        ActionQueue.getInstance();
        ActionQueue.finishAction(owner.callback);

        if (task != null)
          ActionQueue.getInstance().submit(task);
      }
    }
    else
    {
      // Before the core starts, the task retries every 25 ms on the same handler with no limit.
      handler.postDelayed(this, 25L);
    }
  }
}
