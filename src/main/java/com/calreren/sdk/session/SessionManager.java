/*
 * Runs the preview-mode login and polling flow. showLoginDialog goes straight to tryAutoLogin when
 * a console key is stored, and otherwise shows a form whose button posts the credentials. A
 * successful login stores the console and API keys and calls tryAutoLogin. In preview mode,
 * tryAutoLogin runs PreviewStarter on the UI thread. A poll response whose data differs from the
 * last stored JSON stops polling, cancels pending work and loads the scene from that data. A 403
 * clears the console key, stops polling and asks for login again.
 */
package com.calreren.sdk.session;

import android.app.AlertDialog;
import android.os.Handler;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.calreren.sdk.config.AccountManager;
import com.calreren.sdk.action.NavigateAction;
import com.calreren.sdk.expression.ExpressionValues;
import com.calreren.sdk.fence.ApiClient;
import com.calreren.sdk.fence.ImageQueue;
import com.calreren.sdk.fence.ResponseListener;
import com.calreren.sdk.fence.SceneLoader;
import com.calreren.sdk.fence.SyncSequencer;
import com.calreren.sdk.infra.CalrerenCore;
import com.calreren.sdk.infra.Lifecycle;
import com.calreren.sdk.media.Helpers;
import com.calreren.sdk.media.StringUtils;
import com.calreren.sdk.style.CompositeKey;
import com.calreren.sdk.cache.Scheduler;
import com.calreren.sdk.persistence.AppSettings;
import com.calreren.sdk.ui.view.SettingsViews;

import org.json.simple.JSONObject;

public class SessionManager implements
    ResponseListener,
    Lifecycle
{
  private static SessionManager instance = null;

  public static SessionManager getInstance()
  {
    if (instance == null)
    {
      synchronized (SessionManager.class)
      {
        instance = new SessionManager();
      }
    }
    return instance;
  }

  static final String tag = SessionManager.class.getSimpleName();

  /**
   * Checked by PreviewPoller before each poll; set by stopPreview, cleared by PreviewStarter.
   */
  boolean previewStopped = false;

  /**
   * Shared by PreviewStarter, PreviewPoller and PreviewStopper; null when no polling is set up.
   */
  Handler handler;

  private SessionManager() {}

  @Override
  public final void onError(VolleyError error, Object tag)
  {
    // Any 403, from a login or a poll, is treated as an expired key.
    boolean isAPIKeyExpired =
        error != null && error.networkResponse != null &&
        error.networkResponse.statusCode == 403;

    if (isAPIKeyExpired)
    {
      AppSettings.getInstance().setPreviewConsoleKey(null);
      stopPreview();
      showLoginAgain(false);
    }
    else
    {
      // Another login failure shows the form again with the invalid-credential toast. A failed
      // poll is ignored, and the next scheduled poll still runs.
      String tagStr = (String) tag;
      if (Helpers.textEquals(tagStr, "login", false))
      {
        showLoginAgain(true);
      }
      else if (Helpers.textEquals(tagStr, "preview", false))
      {
      }
    }
  }

  @Override
  public final void onResponse(JSONObject response, Object tag)
  {
    String tagStr = (String) tag;

    if (Helpers.textEquals(tagStr, "login", false))
    {
      boolean success = ExpressionValues.getBoolean(response, "success", false);
      if (success)
      {
        JSONObject data = ExpressionValues.getDataMap(response);
        if (data != null)
        {
          String consoleKey =
              ExpressionValues.getStringOrNull(data, "console_session_key");
          AppSettings.getInstance().setPreviewConsoleKey(consoleKey);

          String apiKey = ExpressionValues.getStringOrNull(data, "key");
          AppSettings.getInstance().setPreviewApiKey(apiKey);
        }

        // Outside preview mode, the keys are stored but no polling starts.
        tryAutoLogin();
      }
      else
      {
        showLoginAgain(true);
      }
    }
    else if (Helpers.textEquals(tagStr, "preview", false))
    {
      boolean success = ExpressionValues.getBoolean(response, "success", false);
      if (success)
      {
        JSONObject data = ExpressionValues.getDataMap(response);
        if (data != null)
        {
          String newJson = data.toString();
          String oldJson = AppSettings.getInstance().getPreviewLastJson();
          // Identical data on later polls is ignored, so the same scene is not reloaded every 5
          // seconds.
          if (!Helpers.textEquals(newJson, oldJson, true))
          {
            AppSettings.getInstance().setPreviewLastJson(newJson);
            // Polling stops once a change is loaded and resumes only through tryAutoLogin, for
            // example on the next onStart.
            stopPreview();

            ApiClient.getInstance().cancelPending();
            Scheduler.getInstance().pauseAll();

            String id = ExpressionValues.getStringOrNull(data, "id");

            // Navigates to the scene named by the data's id, passing along the page data of the
            // currently visible scene.
            NavigateAction action =
                NavigateAction.create(1,
                        5,
                        null,
                        CompositeKey.of(id, null),
                        0,
                        CalrerenCore.getInstance().getActivity().getVisibleScene()
                            .getPageData());

            // Sync and image queues are emptied before the new scene starts from the preview data.
            SyncSequencer.getInstance().clearAll();
            ImageQueue.getInstance().clearQueue();

            SceneLoader sceneLoader = new SceneLoader();
            sceneLoader.startScene(action, data, id);
          }
        }
      }
    }
  }

  private void stopPreview()
  {
    previewStopped = true;
    CalrerenCore.getInstance().runOnUiThread(new PreviewStopper(this));
  }

  @Override
  public final void onResume()
  {
    // Do nothing
  }

  @Override
  public final void onStop()
  {
    // Do nothing
  }

  @Override
  public final void onAppCreated()
  {
    // Do nothing
  }

  @Override
  public final void onDestroy()
  {
    // Do nothing
  }

  @Override
  public final void onTrimMemory()
  {
    // Do nothing
  }

  @Override
  public final void onStart()
  {
    // Resumes polling after a restart only when a console key survived.
    if (StringUtils.isNotEmpty(AppSettings.getInstance().getPreviewConsoleKey()))
    {
      tryAutoLogin();
    }
  }

  @Override
  public final void onPause()
  {
    // Pausing always stops polling; onStart may restart it.
    stopPreview();
  }

  @Override
  public final void onActivityCreated()
  {
    // Do nothing
  }

  @Override
  public final void onReset()
  {
    // Do nothing
  }

  /**
   * Replies come on a worker thread, so the refusal and the new login dialog are shown on the UI
   * thread.
   */
  private void showLoginAgain(final boolean invalid)
  {
    CalrerenCore.getInstance().runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        if (invalid)
        {
          Toast.makeText(CalrerenCore.getInstance().getActivity(),
              "Invalid Credential", Toast.LENGTH_LONG).show();
        }
        showLoginDialog();
      }
    });
  }

  public final void showLoginDialog()
  {
    // With a stored console key no dialog appears, and polling starts only in preview mode.
    if (StringUtils.isNotEmpty(AppSettings.getInstance().getPreviewConsoleKey()))
    {
      tryAutoLogin();
    }
    else
    {
      LinearLayout layout = SettingsViews.createLoginForm();

      AlertDialog loginDialog = new AlertDialog.Builder(CalrerenCore.getInstance()
          .getActivity()).setTitle("").setView(layout)
          .setPositiveButton("LOGIN", new LoginClickListener(this, layout))
          .setNegativeButton("CANCEL", new CancelClickListener(this)).create();

      loginDialog.show();
    }
  }

  public final void tryAutoLogin()
  {
    if (AccountManager.getInstance().getConfig().isPreviewMode())
    {
      CalrerenCore.getInstance().runOnUiThread(new PreviewStarter(this));
    }
  }

}
