/*
 * Performs a local navigation in two phases. doInBackground resolves the target scene from the
 * request's parent reference and remembers the view now showing it. It then points the scene at
 * the first destination and rebuilds its box tree. onPostExecute, on the main thread, releases the
 * old view according to its wrapper type, creates the new scene view where the old one sat, logs
 * the load time and asks the activity to switch scenes. If no scene resolves, it only clears the
 * pending flags and finishes the action. The fields carry state between the phases and are cleared
 * at the end.
 */
package com.calreren.sdk.ui.activity;

import android.os.AsyncTask;
import android.view.View;

import com.calreren.sdk.action.NavigateAction;
import com.calreren.sdk.infra.ActionQueue;
import com.calreren.sdk.infra.CalrerenCore;
import com.calreren.sdk.scene.Component;
import com.calreren.sdk.scene.SceneState;
import com.calreren.sdk.style.PropertyValue;
import com.calreren.sdk.reporting.LogCategory;
import com.calreren.sdk.reporting.ReportManager;
import com.calreren.sdk.ui.view.ContainerView;
import com.calreren.sdk.ui.view.ContentSource;
import com.calreren.sdk.ui.view.PullToRefreshLayout;
import com.calreren.sdk.ui.view.ScrollContainer;
import com.calreren.sdk.ui.view.SwipeableScrollView;
import com.calreren.sdk.media.CommonUtils;

import java.util.HashMap;
import java.util.Locale;

final class LocalSceneLoadTask extends AsyncTask<NavigateAction, Void, Void>
{
  private String TAG = LocalSceneLoadTask.class.getSimpleName();

  private NavigateAction request = null;

  // Mutable state used across threads
  private Component scene = null;
  /**
   * The view showing the scene before navigation; after release it holds the view passed to
   * switchScene as the outgoing one.
   */
  private ContentSource view = null;
  private ContainerView sceneContainer = null;
  /**
   * Position of the old view within parentContainer; it stays -1 when there is no old view or no
   * parent.
   */
  private int insertIndex = -1;
  private ContainerView parentContainer = null;
  /**
   * Set in doInBackground when no scene resolves; onPostExecute then takes the short failure path.
   */
  private boolean failed = false;

  @Override
  protected final Void doInBackground(final NavigateAction... ops)
  {
    // Only the first action passed to execute is used.
    this.request = ops[0];
    this.failed = false;

    // Resolve the scene referenced by the request
    final PropertyValue pushParent = this.request.getParentRef();
    // A missing or cleared parent reference leaves scene null, which counts as failure.
    this.scene = pushParent == null || pushParent.isCleared() ?
        null
        : CommonUtils.asSdkObject(pushParent.getRawValue());

    if (this.scene == null)
    {
      this.failed = true;
      return null;
    }

    // Find the view currently showing the scene: the root box view of the scene included there
    this.view = (this.scene.getIncludedScene() == null || this.scene.getIncludedScene().getRootBox() == null) ?
        null : this.scene.getIncludedScene().getRootBox().getContentSource();

    final long start = System.currentTimeMillis();

    // Point the scene at the destination
    final Component child = this.scene;
    // Only the first destination entry is applied to the scene.
    final String dest = this.request.getDestination().getFirst();
    final PropertyValue value = PropertyValue.ofCoerced(
        scene,
        6,
        dest,
        dest,
        102);
    // The new value copies constancy and expression from the scene's style; with no style it is
    // constant and has a null expression.
    value.setConstant(this.scene.getStyle() == null || this.scene.getStyle().isConstant());
    value.setExpression(this.scene.getStyle() == null ? null : this.scene.getStyle().getExpression());
    child.setProperty(value);

    // Build the box-tree for the scene
    CalrerenCore.getInstance().getActivity().currentScene.bindBoxTree(this.scene);

    return null;
  }

  @Override
  protected final void onPostExecute(final Void nothing)
  {
    // Failure still clears both pending flags and finishes the action, so the queue is not left
    // waiting on this request.
    if (this.failed)
    {
      CalrerenCore.getInstance().setPushPending(false);
      CalrerenCore.getInstance().setLocationPending(false);
      ActionQueue.getInstance().finishAction(this.request);
    }
    else
    {
      JGOMainActivity a = CalrerenCore.getInstance().getActivity();
      
      // Release the old view
      if (this.view != null)
      {
        if (this.view instanceof ContainerView)
        {
          ContainerView container = (ContainerView) this.view;
          // For a container, the outgoing view becomes its touch target, and its parent is read
          // before the container is released.
          this.view = container.getTouchTarget();
          this.parentContainer = container.getParentContainer();
          
          // Remember where the scene view sits in its parent
          if (this.parentContainer != null)
          {
            this.insertIndex = this.parentContainer.indexOfChild(container);
          }
          
          // Start releasing resources
          a.releaseSceneView(container);
        }
        else
        {
          // Remember where the scene view sits in its parent
          this.parentContainer = a.sceneOf((View)this.view);
          // This branch relies on sceneOf returning the enclosing container, because indexOfChild
          // is called on it directly.
          this.insertIndex = this.parentContainer.indexOfChild((View)this.view);
  
          // Each wrapper type is unbound first and then its inner content view is released; a
          // plain view has its content destroyed.
          if (this.view instanceof ScrollContainer)
          {
            ((ScrollContainer) this.view).unbind();
            a.releaseSceneView(((ScrollContainer) this.view).findContentView());
          }
          else if (this.view instanceof SwipeableScrollView)
          {
            ((SwipeableScrollView) this.view).release();
            a.releaseSceneView(((SwipeableScrollView) this.view).findContentLayout());
          }
          else if (this.view instanceof PullToRefreshLayout)
          {
            ((PullToRefreshLayout) this.view).clearListener();
            a.releaseSceneView(((PullToRefreshLayout) this.view).findContentView());
          }
          else if (this.view instanceof ContainerView)
          {
            ((ContainerView)this.view).releaseResources();
          }
          else
          {
            this.view.getContent().destroy();
          }
        }
      }
  
      // Create our views (from the main thread)
      final JGOMainActivity activity = CalrerenCore.getInstance().getActivity();
      if (activity != null)
      {
        final SceneState sceneState = this.scene.getIncludedScene();
        final Component rootBox = sceneState.getRootBox();
        // The new view goes in at the old view's index in the same parent; with no parent, the
        // activity supplies the container for the included scene.
        this.sceneContainer =
            activity.createSceneView(
                this.parentContainer != null ? this.parentContainer : activity.sceneViewFor(sceneState),
                rootBox,
                rootBox.getLayoutParams(),
                this.scene.isVisible(),
                this.insertIndex,
                0);
        this.scene.finishLoad();
      }
      
      double loadTime = 0.0;
      if (this.request != null)
      {
        loadTime = this.request.getElapsedSeconds();
      }
  
      final HashMap<String, String> params = new HashMap<String, String>();
      // Elapsed seconds are formatted to two decimals in the US locale, so 1.236 becomes "1.24"
      // whatever the device locale.
      params.put("duration", String.format(Locale.US, "%.2f", loadTime));
      ReportManager.getInstance().logInfoWithParams(
          LogCategory.DEBUG_LOCAL_SCENE_LOAD,
          String.format(
              Locale.US,
              "load time for %s: %.2f secs (local_nav)",
              this.request != null ? this.request.getDestination() : "<null>",
              this.request != null ? this.request.getElapsedSeconds() : 0.0),
              params);
  
      JGOMainActivity switchActivity = CalrerenCore.getInstance().getActivity();
      if (switchActivity != null)
      {
        // The old view is swapped for the new container's touch target; the final false marks this
        // as a forward move, not a rewind.
        switchActivity.switchScene(
            (View)this.view,
            (View)this.sceneContainer.getTouchTarget(),
            this.request,
            false /*isRewind*/);
      }
    }
    
    // Dropping these references lets the released views and the scene be collected once the task
    // is done.
    this.view = null;
    this.parentContainer = null;
    this.sceneContainer = null;
    this.scene = null;
    this.request = null;
  }
}
