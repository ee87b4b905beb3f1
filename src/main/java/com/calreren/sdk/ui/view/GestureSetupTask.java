/*
 * Runnable that builds the dispatcher's GestureDetector; TouchDispatcher posts it to the UI thread
 * when it is constructed.
 */
package com.calreren.sdk.ui.view;

import android.content.Context;
import android.view.GestureDetector;

final class GestureSetupTask implements Runnable
{
  private TouchDispatcher dispatcher;
  private Context context;
  
  GestureSetupTask(TouchDispatcher dispatcher, Context context)
  {
    this.dispatcher = dispatcher;
    this.context = context;
  }

  @Override
  public final void run()
  {
    // GestureDetector needs a thread with a Looper, which is why this runs on the UI thread; until
    // then, gestureDetector stays null and touch handling skips it.
    this.dispatcher.gestureDetector = new GestureDetector(this.context, new GestureHandler(this.dispatcher, (byte) 0));
  }
}
