/*
 * One periodic step: calls sendReports, then reposts itself 10 seconds later unless sendHandler
 * has been cleared.
 */
package com.calreren.sdk.reporting;

final class ReportSendTask implements Runnable
{
  private ReportManager owner;
  
  ReportSendTask(ReportManager owner)
  {
    this.owner = owner;
  }
  
  @Override
  public final void run()
  {
    owner.sendReports();
    if (owner.sendHandler != null)
    {
      owner.sendHandler.postDelayed(this, 10000);
    }
  }
}
