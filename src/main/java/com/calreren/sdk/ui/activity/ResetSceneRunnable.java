/*
 * Holds the main activity and, when run, asks its visible and hidden scene layers to reset their
 * transition state.
 */
package com.calreren.sdk.ui.activity;

/**
 * Clears what a transition left on both scene layers after a full-screen switch. A layer turned
 * edge-on by a flip would otherwise stay unseen the next time it shows a scene without a
 * transition.
 */
final class ResetSceneRunnable implements Runnable
{
  private JGOMainActivity activity;

  /**
   * Constructor
   * 
   * @param activity
   */
  ResetSceneRunnable(JGOMainActivity activity)
  {
    this.activity = activity;
  }

  /**
   * Main Android app interface ResetSceneRunnable task.
   */
  public final void run()
  {
    // Both layers are reset, not only the one on screen, so whichever one the switch turned is
    // cleared.
    activity.getVisibleScene().resetTransition();
    activity.getHiddenScene().resetTransition();
  }
}
