/*
 * Run on the UI thread by stopPeriodicSend; removes every pending ReportSendTask post and nulls
 * sendHandler so sending can restart later.
 */
package com.calreren.sdk.reporting;

final class StopSendTask implements Runnable
{
  private ReportManager owner;
  
  StopSendTask(ReportManager owner)
  {
    this.owner = owner;
  }
  
  @Override
  public final void run()
  {
    if (owner.sendHandler != null)
    {
      owner.sendHandler.removeCallbacksAndMessages(null);
      owner.sendHandler = null;
    }
  }
}
