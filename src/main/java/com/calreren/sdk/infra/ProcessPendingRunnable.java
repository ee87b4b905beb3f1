/*
 * Runs drainPending on a worker thread so that runNext never drains the queue on the main thread.
 */
package com.calreren.sdk.infra;

final class ProcessPendingRunnable
  implements Runnable
{
  private ActionQueue queue;

  ProcessPendingRunnable(ActionQueue queue)
  {
    this.queue = queue;
  }

  @Override
  public final void run() {
    queue.drainPending();
  }
}
