package com.calreren.sdk.ui.activity;

import android.os.AsyncTask;
import android.os.Handler;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.calreren.sdk.action.ReplaceReplicatorAction;
import com.calreren.sdk.infra.ActionQueue;
import com.calreren.sdk.infra.CalrerenCore;
import com.calreren.sdk.scene.ReplicationBox;
import com.calreren.sdk.ui.view.ContainerView;

/**
 * Rebuilds a replicator's box tree in the background, then replaces its old replica view with a
 * new one at the same position.
 */
final class SceneRestoreTask extends AsyncTask<ReplaceReplicatorAction, Void, Void>
{
  private String TAG = SceneRestoreTask.class.getSimpleName();

  private ReplaceReplicatorAction request = null;

  @Override
  protected final Void doInBackground(final ReplaceReplicatorAction... ops)
  {
    // With no activity, the box tree is not rebuilt, but request is still set so that
    // onPostExecute can finish the action.
    this.request = ops[0];
    final JGOMainActivity a = CalrerenCore.getInstance().getActivity();
    if (a != null)
    {
      final long start = System.currentTimeMillis();

      // Rebuild the box-tree for the replicator
      final ReplicationBox replicator = this.request.getReplicator();
      // The same test is repeated in onPostExecute, because the replicator may have been destroyed
      // in the meantime.
      if (replicator != null && !replicator.isDestroyed() && replicator.getContentSource() != null)
      {
        replicator.detach();
        replicator.refresh();
        a.currentScene.bindBoxTree(replicator);
      }
    }

    return null;
  }

  @Override
  protected final void onPostExecute(final Void nothing)
  {
    final ReplicationBox replicator = this.request.getReplicator();
    if (replicator != null && !replicator.isDestroyed() && replicator.getContentSource() != null
        && CalrerenCore.getInstance().getActivity() != null)
    {
      // Old view container
      ContainerView container = (ContainerView)replicator.getContentSource();

      // Remember constraints of replicated container
      FrameLayout.LayoutParams lp = replicator.getLayoutParams();
      
      // Detach the old scene from its parent container
      ContainerView oldSceneContainer = container.getParentContainer();
      ViewGroup oldScene = (ViewGroup) container.getTouchTarget();
      // The index is read before removal, so that the new replica takes the old one's slot; -1
      // means no slot was found.
      int insertIndex = oldScene != null ? oldSceneContainer.indexOfChild(oldScene) : -1;
      if (oldScene != null)
      {
        oldSceneContainer.removeView(oldScene);
      }
      
      // Generate a new replica
      final JGOMainActivity a = CalrerenCore.getInstance().getActivity();
      final ContainerView sceneContainer =
          a.createSceneView(
              oldSceneContainer,
              replicator,
              lp,
              replicator.isVisible(),
              insertIndex,
              container.getMode());
      
      // Disconnect and release the old replica
      container.releaseResources();
      container.recycleChildren();
      
      // Replace the old replica with the new one
      replicator.setView(sceneContainer);
      replicator.finishLoad();
    }
    
    // The action is finished whether or not a replica was rebuilt, so the queue does not stall.
    CalrerenCore.getInstance().setPushPending(false);
    ActionQueue.getInstance().finishAction(this.request);

    // Resume background work shortly after the scene switch
    new Handler().postDelayed(new DelayedCleanupTask(this), 100);
  }
}
