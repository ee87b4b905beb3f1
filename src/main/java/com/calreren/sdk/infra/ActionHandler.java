/*
 * Singleton that sits between the action queue and the rest of the runtime. ActionQueue hands each
 * drained action to processAction, which executes it, drops it by resetting it, or posts it again
 * after 100 ms. handleAction restarts a live action as a fresh copy sent through the queue.
 * startTask replaces the tracked SceneLoader, and onPause cancels it. A QR scan action is held in
 * callback so that scheduleScan can later turn scanned text into new actions through
 * ScanResultTask.
 */
package com.calreren.sdk.infra;

import android.os.Handler;
import android.os.Looper;

import com.calreren.sdk.action.Action;
import com.calreren.sdk.action.NavigateAction;
import com.calreren.sdk.action.QrScanAction;
import com.calreren.sdk.cache.Scheduler;
import com.calreren.sdk.cache.VarCache;
import com.calreren.sdk.fence.ApiClient;
import com.calreren.sdk.fence.SceneLoader;
import com.calreren.sdk.media.Helpers;
import com.calreren.sdk.media.StringUtils;
import com.calreren.sdk.persistence.AppSettings;
import com.calreren.sdk.style.CompositeKey;
import com.calreren.sdk.ui.activity.JGOMainActivity;

public class ActionHandler
  implements Lifecycle
{
  /**
   * The QR scan action waiting for a result. It is package-visible because ScanResultTask reads it
   * and resets it once the scan is handled.
   */
  QrScanAction callback;
  /**
   * The scene load started by the last startTask call; startTask cancels it before replacing it,
   * and onPause cancels it.
   */
  private SceneLoader activeTask;

  private static ActionHandler instance = null;

  public static ActionHandler getInstance()
  {
    if (instance == null) {
      synchronized (ActionHandler.class) {
        instance = new ActionHandler();
      }
    }
    return instance;
  }

  private ActionHandler()
  {
  }

  public final void startTask(Action task, int method)
  {
    // Method 0 first suspends VarCache and Scheduler and cancels pending ApiClient requests; any
    // other value only replaces the loader.
    if (method == 0) {
      VarCache.getInstance().suspend();
      Scheduler.getInstance().suspend();
      ApiClient.getInstance().cancelPending();
    }
    if (activeTask != null) {
      activeTask.cancel();
    }
    activeTask = new SceneLoader();
    activeTask.startFromCommand(task, method);
  }

  @Override
  public final void onPause()
  {
    if (activeTask != null)
      activeTask.cancel();
  }

  public final void setCallback(QrScanAction task)
  {
    callback = task;
  }

  public final void notifyCallback()
  {
    if (callback != null)
      callback.execute();
  }

  public static void handleAction(Action task)
  {
    ActionQueue queue = ActionQueue.getInstance();

    if ((task == null) || (task.isDone())) {
      ActionQueue.finishAction(task);
    } else {
      Action task1 = task.copy();
      ActionQueue.finishAction(task);
      if (task1 != null) {
        task1.setFlag(false);
        // Zeroing the queue's last action time makes submit see a gap of at least 250 ms, so a
        // type 1 or 5 copy is accepted instead of being dropped.
        queue.resetActionTime();
        queue.submit(task1);
      }
    }
  }

  /**
   * Actions are reset instead of run when there is no activity, a prompt is pending, or the type
   * is 0. A replicator rebuild (type 4) meeting a pending prompt, such as another list's rebuild,
   * is submitted again shortly instead.
   */
  static void processAction(Action task) {
    // A type 4 action is resubmitted every 100 ms for as long as a prompt stays pending and the
    // action is not done, since each resubmission comes back here through the queue.
    if ((task != null) && (task.getType() == 4) && (!task.isDone()) && (CalrerenCore.getInstance().hasPendingPrompt()))
    {
      new Handler(Looper.getMainLooper()).postDelayed(new ActionRunnable(ActionQueue.getInstance(), task), 100L);
    } else if ((task == null) || (task.isDone()) || (CalrerenCore.getInstance().getActivity() == null) || (CalrerenCore.getInstance().hasPendingPrompt()))
    {
      ActionQueue.getInstance();
      ActionQueue.finishAction(task);
    } else if (task.getType() == 0) {
      ActionQueue.getInstance();
      ActionQueue.finishAction(task);
    } else {
      task.setFlag(true);
      task.execute();
    }
  }

  public final void scheduleScan(String scanResult)
  {
    // new Handler() binds to the calling thread's Looper, so scheduleScan must run on a Looper
    // thread. ScanResultTask reuses this handler to repost itself.
    Handler handler = new Handler();
    handler.postDelayed(new ScanResultTask(this, scanResult, handler), 25L);
  }

  public static void handleScanResult(String scanResult)
  {
    // A null or empty scan does nothing. Otherwise the scanned text is used as the id of the
    // target scene, and navigation is skipped when that key equals the current scene's key.
    if (StringUtils.isNotEmpty(scanResult)) {
      JGOMainActivity activity = CalrerenCore.getInstance().getActivity();
      CompositeKey fromKey = null;

      if ((activity != null) && (activity.getCurrentScene() != null))
      {
        fromKey = CompositeKey.of(activity.getCurrentScene().getId(), activity.getCurrentScene().getContentKey());
      }

      CompositeKey toKey = CompositeKey.of(scanResult, null);

      //If key isn't same as new scene
      if (!Helpers.objectEquals(fromKey, toKey))
      {
        AppSettings.getInstance().setForceUpgradeRequired(true);

        NavigateAction task = NavigateAction.create(1, 3, fromKey, toKey, 0, null);
        task.markReplaced(true);

        ActionQueue.getInstance().submit(task);
      }
    }
  }

  @Override
  public final void onActivityCreated()
  {
  }

  @Override
  public final void onStart()
  {
  }

  @Override
  public final void onResume()
  {
  }

  @Override
  public final void onAppCreated()
  {
  }

  @Override
  public final void onReset()
  {
  }

  @Override
  public final void onStop()
  {
  }

  @Override
  public final void onDestroy()
  {
  }

  @Override
  public final void onTrimMemory()
  {
  }

  static
  {
    ActionHandler.class.getSimpleName();
  }
}
