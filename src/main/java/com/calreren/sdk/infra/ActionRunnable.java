/*
 * Runnable that submits one action to a queue when run, used to delay submission through a
 * main-looper Handler.
 */
package com.calreren.sdk.infra;

import com.calreren.sdk.action.Action;

final class ActionRunnable
  implements Runnable
{
  private ActionQueue queue;
  private Action action;

  ActionRunnable(ActionQueue queue, Action action)
  {
    this.queue = queue;
    this.action = action;
  }

  @Override
  public final void run()
  {
    queue.submit(action);
  }
}
