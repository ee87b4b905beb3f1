/*
 * Runs on the main looper. It snapshots and empties the queue's UI tasks under the list lock, then
 * executes and resets each in order. It then clears the camera-pending flag and running, and calls
 * runNext so waiting actions get their turn.
 */
package com.calreren.sdk.infra;

import com.calreren.sdk.action.AdjustUiAction;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

final class UiTaskRunnable implements Runnable
{
  private ActionQueue queue;

  UiTaskRunnable(ActionQueue queue)
  {
    this.queue = queue;
  }

  @Override
  public final void run() {
    List list;
    synchronized (queue.uiTasks) {
      list = Collections.synchronizedList(new LinkedList(queue.uiTasks));
      queue.uiTasks.clear();
    }

    Iterator iter = list.iterator();

    while (iter.hasNext()) {
      AdjustUiAction task = (AdjustUiAction)iter.next();
      task.execute();
      task.reset();
    }

    CalrerenCore.getInstance().setCameraPending(false);
    queue.running = false;
    queue.runNext();
  }
}
