/*
 * Run on the UI thread to start or restart preview polling. It cancels anything queued on the old
 * handler, clears previewStopped and schedules the first poll 5 seconds later.
 */
package com.calreren.sdk.session;

import android.os.Handler;

final class PreviewStarter implements Runnable
{
  final SessionManager owner;

  PreviewStarter(SessionManager owner)
  {
    this.owner = owner;
  }

  @Override
  public final void run()
  {
    if (owner.handler != null)
    {
      owner.handler.removeCallbacksAndMessages(null);
    }

    owner.previewStopped = false;
    owner.handler = new Handler();
    owner.handler.postDelayed(new PreviewPoller(this), 5000);
  }
}
