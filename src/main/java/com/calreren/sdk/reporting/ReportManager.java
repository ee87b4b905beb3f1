/*
 * Queues SDK log events as JSON object strings keyed by millisecond timestamp and uploads them to
 * the report API in batches of up to 32. Every log method leads to logEventRecord. When the app is
 * backgrounded or not resumed, the whole queue is also written to report.txt. onStart reads that
 * file back, deletes it, keeps the newest 200 events and starts a Handler that calls sendReports
 * every 10 seconds. A successful response removes exactly the keys that were sent. A server error,
 * or a third non-server failure in a row, stops the periodic send until the next onStart. Start,
 * stop and crash events are also sent to AnalyticsTracker.
 */
package com.calreren.sdk.reporting;

import android.os.Handler;

import com.android.volley.VolleyError;
import com.calreren.sdk.config.AccountManager;
import com.calreren.sdk.expression.ExpressionValues;
import com.calreren.sdk.fence.ApiClient;
import com.calreren.sdk.fence.ResponseListener;
import com.calreren.sdk.infra.CalrerenCore;
import com.calreren.sdk.infra.Lifecycle;
import com.calreren.sdk.infra.NavigationStack;
import com.calreren.sdk.infra.DeviceId;
import com.calreren.sdk.location.beacon.BeaconFenceManager;
import com.calreren.sdk.location.fences.FenceManager;
import com.calreren.sdk.media.CommonUtils;
import com.calreren.sdk.media.Helpers;
import com.calreren.sdk.media.LocaleInfo;
import com.calreren.sdk.media.StringUtils;
import com.calreren.sdk.style.CompositeKey;
import com.calreren.sdk.scene.VariableStore;
import com.calreren.sdk.persistence.AppSettings;

import org.json.simple.JSONObject;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;

public class ReportManager implements
    Lifecycle,
    ResponseListener
{
  private static final String tag = ReportManager.class.getSimpleName();

  /**
   * Millisecond precision with a numeric zone offset; Locale.US keeps the text the same whatever
   * the device locale.
   */
  private static final SimpleDateFormat dateFormat = new SimpleDateFormat(
      "yyyy-MM-dd HH:mm:ss.SSS Z", Locale.US);

  private static ReportManager instance = null;

  /**
   * Whether or not the app is currently backgrounded
   */
  private boolean backgrounded = false;

  /**
   * Whether or not we are currently sending reports
   */
  private boolean sending = false;

  /**
   * Number of times that a report send has failed
   */
  private int failedSendCount = 0;

  /**
   * Whether or not the app has started up and been put in a 'running' state
   */
  private boolean started = false;

  /**
   * Keys are millisecond timestamps as strings, so TreeMap order is chronological only while the
   * digit count is the same; an event logged in an already used millisecond takes the next free one.
   */
  private final TreeMap<String, String> events = new TreeMap<String, String>();

  /**
   * Package-visible so ReportSendTask and StopSendTask can repost or cancel on it; non-null means
   * periodic sending is set up. new Handler() binds to the calling thread's Looper, so onStart
   * must run on a thread that has one.
   */
  Handler sendHandler;

  /**
   * Scene whose viewing time setScene measures from sceneStartTime; null when no scene is open.
   */
  private CompositeKey currentScene = null;

  private long sceneStartTime = 0;

  /**
   * A second timer driven only by setViewScene and endViewScene, separate from currentScene.
   */
  private CompositeKey viewScene = null;

  private long viewStartTime = 0;

  /**
   * Reused for every timestamp in buildEventJson and changed on each call, so it depends on that
   * method holding the lock.
   */
  private final Date now = new Date();

  /**
   * Creates the shared instance on first use.
   */
  public static ReportManager getInstance()
  {
    if (instance == null)
    {
      synchronized (ReportManager.class)
      {
        instance = new ReportManager();
      }
    }
    return instance;
  }

  private ReportManager() {}

  /**
   * Joins the values of the first 32 entries, in key order, into a JSON array string such as
   * [e1,e2]. Each value is already JSON object text, so joining with commas gives a valid array,
   * and an empty map gives "[]". When usedIds is given it receives the same keys, which lets
   * onResponse later delete exactly what was sent. With 40 queued events the loop appends 32 and
   * stops.
   */
  private synchronized Map<String, String> buildReportPayload(
      TreeMap<String, String> events,
      ArrayList<String> usedIds)
  {
    StringBuilder sb = new StringBuilder();
    sb.append('[');

    int i = 0;
    Iterator<Entry<String, String>> it = events.entrySet().iterator();
    while (it.hasNext())
    {
      Entry<String, String> entry = it.next();

      i++;
      sb.append(i > 1 ? "," : "");
      sb.append(entry.getValue());

      if (usedIds != null)
      {
        usedIds.add(entry.getKey());
      }
      if (i == 32)
      {
        break;
      }
    }
    sb.append(']');

    Map<String, String> params = new HashMap<String, String>();
    params.put("reports", sb.toString());
    return params;
  }

  /**
   * Common path for all queued logging: filters the event, stores its JSON under a unique key and
   * persists the queue right away when the app is not in the foreground.
   */
  private synchronized void logEventRecord(
      String level,
      LogCategory event,
      CompositeKey scene,
      String description,
      final HashMap<String, String> params)
  {
    // Non-debug events are always kept. Debug events are kept only when debug mode is on and the
    // event is not DEBUG_BEACON_INFO.
    if (!event.isDebugEvent() ||
        (AppSettings.getInstance().isDebugEnabled()
        && event != LogCategory.DEBUG_BEACON_INFO))
    {
      synchronized (events)
      {
        // Moves the key past any millisecond already used, so two events logged in the same
        // millisecond both survive: if 1000 is taken, the second event goes to 1001.
        long key = System.currentTimeMillis();
        while (events.containsKey(String.valueOf(key)))
        {
          key++;
        }
        events.put(String.valueOf(key),
            buildEventJson(level, event, scene, description, params));
      }

      // Outside the resumed state every event rewrites report.txt at once. In the foreground the
      // queue stays in memory until onPause, a successful response or a crash saves it.
      if (backgrounded || !CalrerenCore.getInstance().isResumed())
      {
        saveReportFile();
      }
    }
  }

  /**
   * Builds one event as flat JSON object text. It combines the arguments with the current
   * settings, the location, and the fence and beacon state.
   */
  private synchronized String buildEventJson(
      String level,
      LogCategory event,
      CompositeKey scene,
      String description,
      HashMap<String, String> params)
  {
    HashMap<String, Object> eventMap = new HashMap<String, Object>();

    now.setTime(System.currentTimeMillis());
    eventMap.put("time", dateFormat.format(now));
    eventMap.put("level", level);
    eventMap.put("event", event.toString());

    String appId = AppSettings.getInstance().getAppId();
    if (StringUtils.isNotEmpty(appId))
    {
      eventMap.put("app_id", appId);
    }
    else
    {
      // "-1" stands in for a missing app id or scene, so those fields are always present.
      eventMap.put("app_id", "-1");
    }

    String appVersion = AccountManager.getInstance().getConfig().getSdkVersion();
    eventMap.put("app_version", appVersion);

    String push_token = AppSettings.getInstance().getPushToken();
    eventMap.put("push_token", push_token);

    eventMap.put("platform", "android");
    eventMap.put("device_info", CommonUtils.getBuildInfo());
    eventMap.put("device_token", DeviceId.getShortId());
    eventMap.put("locale", LocaleInfo.getLocale());

    String patronId = AppSettings.getInstance().getPatronId();
    eventMap.put("x-calreren-patron-id", patronId);

    String sessionKey = AppSettings.getInstance().getSessionKeyPrefix();
    eventMap.put("session_key", sessionKey);

    if (scene != null)
    {
      String scene_name = scene.getFirst();
      if (StringUtils.isNotEmpty(scene_name))
      {
        eventMap.put("scene", scene_name);
      }
      else
      {
        eventMap.put("scene", "-1");
      }

      String scene_content_id = scene.getSecond();
      if (StringUtils.isNotEmpty(scene_content_id))
      {
        eventMap.put("contentId", scene_content_id);
      }
    }
    else
    {
      eventMap.put("scene", "-1");
    }

    // The stored location is attached only when the caller passed no location param of its own;
    // the caller's value arrives later through putAll. location-extra is added only together with
    // location.
    if (params == null || !params.containsKey("location"))
    {
      if (AppSettings.getInstance().hasLocation())
      {
        String location = AppSettings.getInstance().getLocationString();
        if (StringUtils.isNotEmpty(location))
        {
          eventMap.put("location", location);
          String locExtra = AppSettings.getInstance().getLocationExtra();
          if (StringUtils.isNotEmpty(locExtra))
          {
            eventMap.put("location-extra", locExtra);
          }
        }
      }
    }

    String fences = FenceManager.getInstance().getActiveFenceIds();
    eventMap.put("in_fences", fences);

    StringBuilder sb = new StringBuilder();
    // The description is prefixed with "[a," plus the SDK version, ",debug" for debug events, and
    // "] ". The prefix starts with "ga:" when analytics trackers are active. A null description
    // appends the text "null".
    if (AnalyticsTracker.getInstance().isEnabled())
    {
      sb.append("ga:");
    }
    sb.append("[a,");
    sb.append(appVersion);
    if (event.isDebugEvent())
    {
      sb.append(",debug");
    }
    sb.append("] ");
    sb.append(description);
    
    eventMap.put("description", sb.toString());
    
    // Params are copied after the standard fields, so they override any of them, description
    // included. The beacon fields and fences_summary are written afterwards and always win.
    if (params != null && params.size() > 0)
    {
      eventMap.putAll(params);
    }

    if (BeaconFenceManager.isEnabled())
    {
      BeaconFenceManager bfManager = BeaconFenceManager.getInstance();
      eventMap.put("in_beacons", bfManager.describeActiveFenceIds());
      eventMap.put("last_beacons", bfManager.describeLabelMap());
      eventMap.put("beacons_summary", bfManager.describeStats());

      eventMap.put("bt_status",
          AppSettings.getInstance().isBluetoothStatus() ? "on" : "off");
    }
    eventMap.put("fences_summary", FenceManager.getInstance().getFenceCounts());

    return JSONObject.toJSONString(eventMap);
  }

  /**
   * Does nothing while sendHandler exists. The first send runs 10 seconds after this call, and
   * ReportSendTask reposts itself every 10 seconds after that.
   */
  private synchronized void startPeriodicSend()
  {
    if (sendHandler == null)
    {
      sendHandler = new Handler();
      sendHandler.postDelayed(new ReportSendTask(this), 10000);
    }
  }

  /**
   * Resets the failure count and posts StopSendTask to the UI thread. StopSendTask removes pending
   * sends and nulls sendHandler, so startPeriodicSend can create a new one later.
   */
  private synchronized void stopPeriodicSend()
  {
    failedSendCount = 0;
    CalrerenCore.getInstance().runOnUiThread(new StopSendTask(this));
  }

  /**
   * Merges the lines of report.txt into the queue. A file value replaces any in-memory event under
   * the same key. The file is deleted after every read attempt, so its contents then exist only in
   * memory until the next save.
   */
  private synchronized void loadReportFile()
  {
    File report_file = new File(getReportFilePath());

    synchronized (events)
    {
      if (report_file.exists())
      {
        BufferedReader reader = null;
        try
        {
          reader =
              new BufferedReader(new FileReader(getReportFilePath()));

          String line;
          while ((line = reader.readLine()) != null)
          {
            // Lines that do not split into exactly two parts are skipped, including any value that
            // itself contains the separator.
            String[] parts = line.split("_JGORS_");
            if (parts.length == 2)
            {
              events.put(parts[0], parts[1]);
            }
          }
        }
        catch (IOException e) {}
        catch (OutOfMemoryError e)
        {
          // Flush out memory
          System.gc();

          // Logging here queues an event into the same map while it is being loaded.
          logError(LogCategory.DEBUG_MEMORY_ERROR,
              "Out of memory error loading EVENTs");

          // Not much else we can do
          report_file.delete();
        }
        finally
        {
          try
          {
            if (reader != null)
            {
              reader.close();
            }
          }
          catch (IOException e) {}

          deleteReportFile();
        }
      }

      // Keeps the newest 200 events by dropping the lowest keys: a queue of 250 loses its 50
      // oldest. This trim runs even when no file was read.
      int size = events.size();
      if (size >= 200)
      {
        int objs_to_remove = size - 200;
        for (int i = 0; i < objs_to_remove; ++i)
        {
          events.remove(events.firstKey());
        }
      }
    }
  }

  private int size()
  {
    synchronized (events)
    {
      return events.size();
    }
  }

  /**
   * Empties both memory and disk; used by onReset.
   */
  private synchronized void clearEvents()
  {
    synchronized (events)
    {
      events.clear();
    }
    deleteReportFile();
  }

  private synchronized void deleteReportFile()
  {
    File report_file = new File(getReportFilePath());
    if (report_file.exists())
    {
      report_file.delete();
    }
  }

  // Writes all pending events, replacing the previous file contents
  private synchronized void saveReportFile()
  {
    synchronized (events)
    {
      try
      {
        StringBuilder sb = new StringBuilder();

        // append=false truncates the file, so an empty queue leaves an empty file rather than
        // none. An IOException stops writing, and only the lines flushed before it remain.
        BufferedWriter report_file_writer =
            new BufferedWriter(new FileWriter(getReportFilePath(), false));

        Iterator<Entry<String, String>> it = events.entrySet().iterator();
        while (it.hasNext())
        {
          Entry<String, String> entry = it.next();

          sb.setLength(0);
          sb.append(entry.getKey());
          sb.append("_JGORS_");
          sb.append(entry.getValue());

          report_file_writer.write(sb.toString());
          report_file_writer.newLine();
          report_file_writer.flush();
        }

        report_file_writer.close();
      }
      catch (IOException e) {}
    }
  }

  /**
   * report.txt in the app's internal files directory; needs CalrerenCore's context to be
   * available.
   */
  private static String getReportFilePath()
  {
    return CalrerenCore.getInstance().getContext().getFilesDir() + "/report.txt";
  }

  // ----- public interface

  public final synchronized void setScene(CompositeKey scene)
  {
    // Leaving a scene logs SCENE_VIEW_TIME for it, but only when an app id is set. The duration is
    // in seconds with two decimals: 2.5 seconds after entering gives "2.50" and "in 2.5 secs".
    // Setting the same scene again does nothing. Passing null closes the current scene, as onPause
    // does. The timer restarts even when nothing was logged.
    if (!Helpers.objectEquals(scene, currentScene))
    {
      if (currentScene != null)
      {
        if (StringUtils.isNotEmpty(AppSettings.getInstance().getAppId()))
        {
          double secs = (System.currentTimeMillis() - sceneStartTime) / 1000F;

          HashMap<String, String> params = new HashMap<String, String>();
          params.put("duration", String.format(Locale.US, "%.2f", secs));
          logInfo(
              LogCategory.SCENE_VIEW_TIME,
              currentScene,
              String.format(Locale.US,
                  "view %s in %.1f secs",
                  currentScene.toString(),
                  secs),
              params);
        }
      }
      currentScene = scene;
      sceneStartTime = System.currentTimeMillis();
    }
  }

  public final synchronized void logListViewTime(
      CompositeKey scene,
      String listVar,
      float secs)
  {
    // Logs LIST_VIEW_TIME only for a non-null scene. The scene's two parts become the list and
    // list_contentId params, and the caller's secs is formatted to two decimals.
    HashMap<String, String> params = new HashMap<String, String>();
    params.put("duration", String.format(Locale.US, "%.2f", secs));
    params.put("list_var", listVar);

    if (scene != null)
    {
      String scene_name = scene.getFirst();
      if (StringUtils.isNotEmpty(scene_name))
      {
        params.put("list", scene_name);
      }

      String scene_content_id = scene.getSecond();
      if (StringUtils.isNotEmpty(scene_content_id))
      {
        params.put("list_contentId", scene_content_id);
      }
      logInfo(LogCategory.LIST_VIEW_TIME, scene, String.format(Locale.US,
          "list %s.%s in %.2f secs", scene.toString(), listVar, secs), params);
    }
  }

  public final synchronized void logInfo(LogCategory event,
      CompositeKey scene,
      String description,
      HashMap<String, String> params)
  {
    logEventRecord("INFO", event, scene, description, params);
  }

  /**
   * Uses the top of NavigationStack as the scene; logError and logInfoWithParams do the same at
   * their own level.
   */
  public final synchronized void logInfoSimple(LogCategory event,
      String description)
  {
    logEventRecord("INFO",
        event,
        NavigationStack.getInstance().peek(),
        description,
        null);
  }

  public final synchronized void logError(LogCategory event,
      String description)
  {
    logEventRecord("ERROR",
        event,
        NavigationStack.getInstance().peek(),
        description,
        null);
  }

  public final synchronized void logInfoWithParams(LogCategory event,
      String description,
      HashMap<String, String> params)
  {
    logEventRecord("INFO",
        event,
        NavigationStack.getInstance().peek(),
        description,
        params);
  }

  /**
   * Skips the queue: builds one MARK_CONTENT_READ event and posts it at once under the contentId
   * tag. Because that tag is a String, onResponse removes nothing. The request is not retried, but
   * a failure still counts toward failedSendCount in onError.
   */
  public final void markContentRead(String contentId)
  {
    HashMap<String, String> params = new HashMap<String, String>();
    params.put("contentId", contentId);

    String eventJson = buildEventJson("INFO",
        LogCategory.MARK_CONTENT_READ,
        NavigationStack.getInstance().peek(),
        null,
        params);

    TreeMap<String, String> events = new TreeMap<String, String>();
    events.put(String.valueOf(System.currentTimeMillis()), eventJson);

    ApiClient.getInstance().requestWith(this, contentId, "mark_content_read",
        VariableStore.apiUrl("report"), null,
        buildReportPayload(events, null));
  }

  public final synchronized void logWebviewReport(String reportJson,
      String property)
  {
    if (StringUtils.isNotEmpty(reportJson))
    {
      // Each top-level value is logged as text, and null stays null. property is added only when
      // the report has none of its own.
      JSONObject dataMap = ExpressionValues.parseMap(reportJson);
      if (dataMap != null)
      {
        HashMap<String, String> params = new HashMap<String, String>();
        for (String key : (Set<String>) dataMap.keySet())
        {
          params.put(key, dataMap.get(key) != null ? dataMap.get(key).toString() : null);
        }

        if (StringUtils.isNotEmpty(property) && !params.containsKey("property"))
        {
          params.put("property", property);
        }

        logInfo(LogCategory.WEBVIEW,
            NavigationStack.getInstance().peek(),
            "report from webview",
            params);
      }
      else
      {
        // Input that is not a JSON object goes to parseList, and nothing is logged for it.
        ExpressionValues.parseList(reportJson);
      }
    }
  }

  public final void logCrash(Throwable e)
  {
    // Queues APP_STOP and APP_CRASH, using the stack trace or a fixed text when e is null. It then
    // saves the queue to disk at once, so both persist even if no send follows. When a property id
    // is set, the same events plus build info go to Analytics.
    String message = e != null ? e.getMessage() : "no message";
    logError(LogCategory.APP_STOP, "exit application (crash) > " + message);
    logError(LogCategory.APP_CRASH, e != null ? CommonUtils.stackTraceToString(e) :
        "app has crashed unexpectedly");

    saveReportFile();

    if (AppSettings.getInstance().hasGaPropertyId())
    {
      AnalyticsTracker analytics = AnalyticsTracker.getInstance();
      analytics.sendEvent("Application", LogCategory.APP_STOP, "exit application (crash)");
      analytics.sendEvent("Application", LogCategory.APP_CRASH, e != null ? CommonUtils.stackTraceToString(e) : "app has crashed unexpectedly");
      
      analytics.sendEvent("Application", LogCategory.DEBUG_GENERIC_ERROR, CommonUtils.getBuildInfo());
    }
  }

  /*
   * (non-Javadoc)
   * @see com.calreren.sdk.fence.ResponseListener#onError(com.android.volley.VolleyError,
   * java.lang.Object)
   */
  @Override
  public final void onError(VolleyError error, Object tag)
  {
    // Clearing sending lets the next timer tick try again. Server errors stop periodic sending at
    // once. Other failures stop it on the third in a row, since any success or stopPeriodicSend
    // resets the count. The events stay queued in both cases.
    sending = false;

    boolean isServerError = ApiClient.isServerError(error);
    if (isServerError)
    {
      stopPeriodicSend();
    }
    else
    {
      failedSendCount++;
      if (failedSendCount == 3)
      {
        stopPeriodicSend();
      }
    }
  }

  /*
   * (non-Javadoc)
   * @see
   * com.calreren.sdk.fence.ResponseListener#onResponse(org.json.simple.JSONObject
   * , java.lang.Object)
   */
  @Override
  public final synchronized void onResponse(JSONObject response, Object tag)
  {
    // Only a list tag from sendReports removes events. Exactly the sent keys are dropped, so
    // events logged during the request stay queued, and the file is rewritten to match.
    sending = false;
    failedSendCount = 0;

    synchronized (events)
    {
      if (tag != null && !(tag instanceof String))
      {
        ArrayList<String> usedIds = (ArrayList<String>) tag;
        events.keySet().removeAll(usedIds);
        saveReportFile();
      }
    }
  }

  /*
   * (non-Javadoc)
   * @see com.calreren.sdk.infra.Lifecycle#onStart()
   */
  @Override
  public final void onStart()
  {
    // Reloads persisted events before starting the timer, so the first send includes them.
    backgrounded = false;
    sending = false;

    loadReportFile();
    startPeriodicSend();
  }

  /*
   * (non-Javadoc)
   * @see com.calreren.sdk.infra.Lifecycle#onPause()
   */
  @Override
  public final void onPause()
  {
    // Cancels the in-flight report request. Its events stay queued, because only onResponse
    // removes them, and are saved below after setScene(null) has queued the final scene time.
    sending = false;

    ApiClient.getInstance().cancelTag(tag);

    stopPeriodicSend();

    setScene(null);

    saveReportFile();
  }

  /*
   * (non-Javadoc)
   * @see com.calreren.sdk.infra.Lifecycle#onAppCreated()
   */
  @Override
  public final void onAppCreated()
  {
    // Do nothing
  }

  /*
   * (non-Javadoc)
   * @see com.calreren.sdk.infra.Lifecycle#onActivityCreated()
   */
  @Override
  public final void onActivityCreated()
  {
    // Do nothing
  }

  /*
   * (non-Javadoc)
   * @see com.calreren.sdk.infra.Lifecycle#onResume()
   */
  @Override
  public final void onResume()
  {
    // Do nothing
  }

  /*
   * (non-Javadoc)
   * @see com.calreren.sdk.infra.Lifecycle#onStop()
   */
  @Override
  public final void onStop()
  {
    backgrounded = false;
  }

  /*
   * (non-Javadoc)
   * @see com.calreren.sdk.infra.Lifecycle#onDestroy()
   */
  @Override
  public final void onDestroy()
  {
    // Starts one last upload, then marks the manager backgrounded, so every later event is written
    // to disk immediately.
    sendReports();
    backgrounded = true;
  }

  /*
   * (non-Javadoc)
   * @see com.calreren.sdk.infra.Lifecycle#onTrimMemory()
   */
  @Override
  public final void onTrimMemory()
  {
    // Do nothing
  }

  /*
   * (non-Javadoc)
   * @see com.calreren.sdk.infra.Lifecycle#onReset()
   */
  @Override
  public final void onReset()
  {
    clearEvents();
  }

  /**
   * Restarts the view timer even for the same scene; unlike setScene, nothing is logged for the
   * previous view.
   */
  public final synchronized void setViewScene(CompositeKey scene)
  {
    viewScene = scene;
    viewStartTime = System.currentTimeMillis();
  }

  public final synchronized void startApp()
  {
    // Prevent log messages from being sent more than once
    if (!started)
    {
      // started is cleared only by stopApp, so start, stop, start logs APP_START twice.
      started = true;
      backgrounded = false;

      logInfoSimple(LogCategory.APP_START, "start application");
      
      AnalyticsTracker.getInstance().sendEvent("Application", LogCategory.APP_START, "start application");
    }
  }

  public final synchronized void stopApp()
  {
    // APP_STOP is logged on every call, even if startApp never ran.
    started = false;
    backgrounded = false;

    getInstance().logInfoSimple(LogCategory.APP_STOP, "stop application");
    
    AnalyticsTracker.getInstance().sendEvent("Application", LogCategory.APP_STOP, "stop application");
  }

  /**
   * Allows only one batch in flight: sending stays true until onResponse, onError, onStart or
   * onPause clears it. The batch's keys travel as the request tag. A queue of 50 therefore needs
   * two successful sends, 32 then 18.
   */
  public final synchronized void sendReports()
  {
    int size = size();
    if (size > 0 && !sending)
    {
      sending = true;

      ArrayList<String> usedIds = new ArrayList<String>();
      Map<String, String> params = null;

      synchronized (events)
      {
        params = buildReportPayload(events, usedIds);
      }
      ApiClient.getInstance().requestWith(this, usedIds, tag,
          VariableStore.apiUrl("report"), null,
          params);
    }
  }

  /**
   * Logs SCENE_VIEW_TIME for the view begun by setViewScene, then clears it, so a second call logs
   * nothing.
   */
  public final synchronized void endViewScene()
  {
    if (viewScene != null)
    {
      double secs = (System.currentTimeMillis() - viewStartTime) / 1000F;
      HashMap<String, String> params = new HashMap<String, String>();
      params.put("duration", String.format(Locale.US, "%.2f", secs));
      logInfo(LogCategory.SCENE_VIEW_TIME, viewScene, String.format(Locale.US,
          "view %s in %.1f secs", viewScene.toString(), secs), params);
    }
    viewScene = null;
    viewStartTime = 0;
  }
}
