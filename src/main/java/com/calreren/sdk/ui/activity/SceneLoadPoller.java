/*
 * Polls every 25 ms until the image cache has no pending loads, then presents the scene; after ten
 * polls, about 250 ms, it presents regardless.
 */
package com.calreren.sdk.ui.activity;

import android.os.Handler;

import com.calreren.sdk.media.ImageCache;

final class SceneLoadPoller implements Runnable 
{
  private SceneLoadTask sceneTask;
  private ImageCache     loader;
  private Handler          handler;

  SceneLoadPoller(SceneLoadTask pl, ImageCache l, Handler h)
  {
    sceneTask = pl;
    loader = l;
    handler = h;
  }

  public final void run()
  {
    sceneTask.delayCount++;
    if(loader.getPendingCount() == 0 || sceneTask.delayCount == 10)
    {
      sceneTask.presentScene();
    }
    else
    {
      handler.postDelayed(this, 25);
    }
  }
}
