/*
 * Polls the preview API for SessionManager every 5 seconds. Each run sends one request and then
 * reposts itself on the shared handler. It stops once previewStopped is set, and PreviewStopper
 * also removes any post still pending.
 */
package com.calreren.sdk.session;

import com.calreren.sdk.fence.ApiClient;
import com.calreren.sdk.scene.VariableStore;

import java.util.HashMap;
import java.util.Map;

final class PreviewPoller implements Runnable
{
  private PreviewStarter starter;

  PreviewPoller(PreviewStarter starter)
  {
    this.starter = starter;
  }

  @Override
  public final void run()
  {
    if (!starter.owner.previewStopped)
    {
      Map<String, String> params = new HashMap<String, String>();
      params.put("no_sessionkey", "");
      ApiClient.getInstance().requestWith(starter.owner, "preview",
          SessionManager.tag, VariableStore.apiUrl("preview"), null,
          params);

      starter.owner.handler.postDelayed(this, 5000);
    }
  }
}
