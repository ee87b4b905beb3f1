/*
 * Loads a navigation target scene: doInBackground looks up the scene template, disposes the
 * current scene and builds the new one, and onPostExecute either abandons the action or waits
 * briefly for pending images before presentScene puts the new root into the hidden container and
 * switches to it. Failures remove a missing or empty scene from settings and finish the action; on
 * success this class does not call finishAction itself.
 */
package com.calreren.sdk.ui.activity;

import android.os.AsyncTask;
import android.os.Handler;

import com.calreren.sdk.action.NavigateAction;
import com.calreren.sdk.infra.ActionQueue;
import com.calreren.sdk.infra.CalrerenCore;
import com.calreren.sdk.infra.NavigationStack;
import com.calreren.sdk.infra.ScreenUtils;
import com.calreren.sdk.media.Helpers;
import com.calreren.sdk.media.ImageCache;
import com.calreren.sdk.fence.ImageQueue;
import com.calreren.sdk.reporting.LogCategory;
import com.calreren.sdk.reporting.ReportManager;
import com.calreren.sdk.scene.Component;
import com.calreren.sdk.scene.SceneTemplate;
import com.calreren.sdk.style.CompositeKey;
import com.calreren.sdk.ui.view.ContainerView;

import java.util.HashMap;
import java.util.Locale;

final class SceneLoadTask extends AsyncTask
{
  @SuppressWarnings("unused")
  private static final String TAG = SceneLoadTask.class.getSimpleName();

  private NavigateAction item = null;
  private SceneTemplate sceneData = null;
  private boolean failed = false;
  private boolean showAnimation = true;
  private long startTime;
  /**
   * Counts SceneLoadPoller runs; reset in onPostExecute and compared against 10 by the poller.
   */
  int   delayCount = 0;

  /**********************************************
   * BACKGROUND METHODS
   **********************************************/

  protected final Object doInBackground(Object[] items)
  { 
    item = (NavigateAction)items[0];

    if(item.getDestination() == null)
    {
      failed = true;
    }
    else
    {
      JGOMainActivity activity = CalrerenCore.getInstance().getActivity();
      String sceneId = item.getDestination().getFirst();
      this.sceneData = CalrerenCore.getInstance().settings.getScene(sceneId);
      
      if(sceneData == null)
      {
        // A missing template also has its id removed from settings before failing.
        CalrerenCore.getInstance().settings.removeScene(sceneId);
        failed = true;
        activity.hideProgressIfIdle();
      }
    }

    if(failed == false)
    {
      JGOMainActivity activity = CalrerenCore.getInstance().getActivity();
      String sceneId = item.getDestination().getFirst();

      startTime = System.currentTimeMillis();
      // Computed before the old scene is disposed below, since afterwards currentScene is null and
      // the comparison would always animate; reloading the same scene id skips the animation.
      showAnimation = activity.currentScene == null || !Helpers.textEquals(activity.currentScene.getId(), sceneId, true);

      // A template with neither a JSON string nor a parsed root box has nothing to build, so it is
      // treated like a missing scene.
      if(sceneData.getRootBoxJson() == null && sceneData.getRootBoxJsonObject() == null)
      {
        failed = true;
        CalrerenCore.getInstance().settings.removeScene(sceneId);
      }
      else
      {
        if(sceneData.shouldShowLoader())
        {
          activity.showMessageOnUi(null);
        }

        // Reset the image cache
        ImageCache.getInstance().reset();

        // Change the device orientation
        int orientation = sceneData.getOrientationLock();
        ScreenUtils.setOrientation(CalrerenCore.getInstance().getActivity(), orientation);

        CalrerenCore.getInstance().settings.setOrientationLock(orientation);

        JGOMainActivity mainActivity = CalrerenCore.getInstance().getActivity();
        if(mainActivity.currentScene != null)
        {
          if(mainActivity.currentScene.getRootBox() != null)
          {
            mainActivity.currentScene.getRootBox().destroy();
          }
          mainActivity.currentScene.dispose();
          mainActivity.currentScene = null;
        }

        long time = System.currentTimeMillis();
        activity.currentScene = JGOMainActivity.buildScene(sceneData, item.getDestination().getSecond());
      }
    }

    return null;
  }

  protected final void onPostExecute(Object result)
  {
    JGOMainActivity activity = CalrerenCore.getInstance().getActivity();
    // On failure, or when the activity is gone, the push-pending flag is cleared and the action
    // finished, ending the request.
    if(failed || activity == null)
    {
      sceneData = null;
      CalrerenCore.getInstance().setPushPending(false);
      ActionQueue.getInstance().finishAction(item);
      return;
    }

    ImageCache loader = ImageCache.getInstance();
    // While images are still loading, presentation is deferred to SceneLoadPoller for up to about
    // 250 ms; otherwise the scene is shown at once.
    if(loader.getPendingCount() > 0)
    {
      delayCount = 0;
      Handler handler = new Handler();
      handler.postDelayed(new SceneLoadPoller(this, loader, handler), 25);
    }
    else
    {
      presentScene();
    }
  }

  /**
   * Runs on the UI thread, from onPostExecute or the poller; the image queue paused here is
   * resumed by ClearStateRunnable.
   */
  final void presentScene()
  {
    ImageQueue.getInstance().pause();
    ContainerView currentScene = CalrerenCore.getInstance().getActivity().getVisibleScene();
    // The visible container's resources and views are released before the hidden container is
    // filled, then switchScene swaps the two.
    currentScene.releaseResources();
    currentScene.destroyTree();

    long time = System.currentTimeMillis();
    JGOMainActivity activity = CalrerenCore.getInstance().getActivity();
    ContainerView scene = activity.getHiddenScene();
    
    scene.setContentModel(activity.currentScene);
    if(activity.currentScene != null)
    {
      Component root = activity.currentScene.getRootBox();
      if(root != null)
      {
        activity.addComponent(scene, root, 0);
        root.onShown();
      }
    }    
    
    // Render time runs from startTime, set in doInBackground, to now; e.g. started at 1000 ms and
    // presented at 1450 ms gives 450 ms.
    if(sceneData != null) sceneData.setLastRenderTime(System.currentTimeMillis() - startTime);
    this.sceneData = null;

    double delay = this.item != null ? this.item.getElapsedSeconds() : 0d;    
    CompositeKey sceneKey = this.item != null ? this.item.getDestination() : null;
    
    HashMap<String, String> messageArguments = new HashMap<String, String>();
    // Formatted with Locale.US so the decimal separator is always a point; e.g. 1.234 seconds
    // becomes "1.23".
    messageArguments.put("duration", String.format(Locale.US, "%.2f", delay));
    ReportManager.getInstance().logInfo(LogCategory.SCENE_LOAD_TIME, sceneKey == null ? NavigationStack.getInstance().peek() : sceneKey, String.format(Locale.US, "load time for %s: %.2f secs", this.item != null ? this.item.getDestination() : "<null>", delay), messageArguments);

    activity = CalrerenCore.getInstance().getActivity();
    activity.hideProgressIfIdle();
    activity.switchScene(activity.getVisibleScene(), activity.getHiddenScene(), this.item, this.showAnimation);
  }
}
