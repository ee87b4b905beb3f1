/*
 * Loads a scene into the side drawer: doInBackground builds a scene from the action's template id
 * and content id, and onPostExecute replaces the drawer's contents with it. For a panel action it
 * also sizes the drawer and then opens it through openDrawerForAction without finishing the action
 * here; other actions are finished at the end, and a tray change while the drawer is open starts a
 * new view-scene report.
 */
package com.calreren.sdk.ui.activity;

import android.os.AsyncTask;
import android.view.View;

import com.calreren.sdk.action.ChangeTrayAction;
import com.calreren.sdk.action.TrayAction;
import com.calreren.sdk.action.TrayPanelAction;
import com.calreren.sdk.infra.ActionQueue;
import com.calreren.sdk.infra.CalrerenCore;
import com.calreren.sdk.infra.NavigationStack;
import com.calreren.sdk.media.CommonUtils;
import com.calreren.sdk.media.Helpers;
import com.calreren.sdk.reporting.LogCategory;
import com.calreren.sdk.reporting.ReportManager;
import com.calreren.sdk.scene.SceneState;
import com.calreren.sdk.scene.SceneTemplate;
import com.calreren.sdk.style.CompositeKey;
import com.calreren.sdk.ui.view.ContainerView;
import com.calreren.sdk.ui.view.ContentSource;

import java.util.HashMap;
import java.util.Locale;

final class TrayLoadTask extends AsyncTask
{
  @SuppressWarnings("unused")
  private static final String TAG = TrayLoadTask.class.getSimpleName();

  /**
   * Set in doInBackground and read in onPostExecute, as is trayScene.
   */
  private TrayAction trayItem;
  private ContentSource overlayView = null;
  private SceneState trayScene = null;

  /**
   * Constructor
   */
  TrayLoadTask()
  {
    super();
  }

  /**********************************************
   * BACKGROUND METHODS
   **********************************************/

  protected final Object doInBackground(Object[] localItems)
  {
    trayItem = (TrayAction)localItems[0];
    SceneTemplate sceneData = CalrerenCore.getInstance().settings.getScene(trayItem.getTId());
    CalrerenCore.getInstance().getActivity();
    trayScene = JGOMainActivity.buildScene(sceneData, trayItem.getCId());
    return null;
  }

  protected final void onPostExecute(Object nothing)
  {
    JGOMainActivity myActivity = CalrerenCore.getInstance().getActivity();
    
    overlayView = null;
    // The old content's touch target is read before destroyTree and setContentModel replace the
    // drawer's content, so it can be removed from the drawer afterwards.
    if(myActivity != null && myActivity.drawerView.getPageData() != null)
    {
      overlayView = myActivity.drawerView.getPageData().getContentSource();
      if(overlayView != null && overlayView instanceof ContainerView)
      {
        overlayView = ((ContainerView)overlayView).getTouchTarget();
      }
    }

    if(myActivity != null)
    {
      myActivity.drawerView.destroyTree();
      myActivity.drawerView.scrollTo(0, 0);
      myActivity.drawerView.resetTransition();
      myActivity.drawerView.setContentModel(trayScene);
      myActivity.addComponent(myActivity.drawerView, trayScene.getRootBox(), 1);
      myActivity.drawerView.getPageData().onShown();
    }
    
    // If it's a TrayPanelAction, we should get the width and set the view accordingly.
    if(myActivity != null && trayItem instanceof TrayPanelAction)
    {
      int size = ((TrayPanelAction)trayItem).getSize();

      // Without a set size the drawer uses the settings default, so every panel gets a width.
      if(!Helpers.isSet(size))
      {
        size = CalrerenCore.getInstance().settings.getDefaultSize();
      }

      int width = CommonUtils.dpToPxInt(size);

      // Apply the drawer width
      myActivity.runOnUiThread(new DrawerWidthRunnable(myActivity, width));
    }

    // Cleared on every path, before the drawer opens or the action finishes.
    CalrerenCore.getInstance().setPushPending(false);

    double delay = this.trayItem != null ? this.trayItem.getElapsedSeconds() : 0d;
    
    HashMap<String, String> messageArguments = new HashMap<String, String>();
    messageArguments.put("duration", String.format(Locale.US, "%.2f", delay));
    CompositeKey trayKey = this.trayItem != null ? this.trayItem.toKey() : NavigationStack.getInstance().peek();
    // The elapsed seconds appear twice: as a US-formatted two-decimal argument and in the message
    // text.
    ReportManager.getInstance().logInfo(LogCategory.SCENE_LOAD_TIME, trayKey, String.format(Locale.US, "load time (tray) for %s: %.2f secs", this.trayItem != null ? trayKey.toString() : "<null>", this.trayItem != null ? this.trayItem.getElapsedSeconds() : 0d), messageArguments);    
    
    // The activity is fetched again and null-checked before the drawer is touched a second time.
    myActivity = CalrerenCore.getInstance().getActivity();

    // Make sure the activity is still valid
    if(myActivity != null)
    {
      if(overlayView != null)
      {
        // Removes the previous content's touch target, captured above, from the drawer view.
        myActivity.drawerView.removeView((View)overlayView);
      }

      if(trayItem instanceof TrayPanelAction)
      {
        // If the request is to open the drawer
        // Just open the drawer when the view is ready

        trayScene = null;
        overlayView = null;
        // Panel actions return here, so this method never calls finishAction for them.
        myActivity.openDrawerForAction((TrayPanelAction)trayItem);
        return;
      }
      else if(trayItem instanceof ChangeTrayAction)
      {
        // Otherwise, if the request was to switch the tray scene
        // Log a new view scene request

        ChangeTrayAction changeTrayItem = (ChangeTrayAction)trayItem;

        // View-scene reporting switches to the new tray only while the drawer is open; a tray
        // change on a closed drawer is not reported.
        if(myActivity.isDrawerOpen())
        {
          ReportManager.getInstance().endViewScene();
          ReportManager.getInstance().setViewScene(changeTrayItem.toKey());
        }
      }
    }

    // Drops the references to the built scene and old view before finishing the action.
    trayScene = null;
    overlayView = null;
    ActionQueue.getInstance().finishAction(trayItem);
  }
}
