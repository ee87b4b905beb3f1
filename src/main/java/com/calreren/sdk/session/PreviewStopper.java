/*
 * Removes every pending preview poll and nulls the handler; previewStopped, set beforehand by
 * stopPreview, keeps later polls from reposting.
 */
package com.calreren.sdk.session;

final class PreviewStopper implements Runnable
{
  private SessionManager owner;

  PreviewStopper(SessionManager owner)
  {
    this.owner = owner;
  }

  @Override
  public final void run()
  {
    if (owner.handler != null)
    {
      owner.handler.removeCallbacksAndMessages(null);
      owner.handler = null;
    }
  }
}
