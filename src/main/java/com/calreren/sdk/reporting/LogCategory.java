/*
 * Event categories for reporting and analytics; toString gives the wire name sent with log lines
 * and events. Constants built with the two-argument constructor are debug events. Wire names are
 * not unique: SMS and SHARE_SMS both give "sms", and ERROR and DEBUG_GENERIC_ERROR both give
 * "error". Only isDebugEvent tells the second pair apart, so code keyed on the wire name alone
 * cannot separate either pair.
 */
package com.calreren.sdk.reporting;

public enum LogCategory
{
  APP_START("start"), 
  APP_STOP("stop"), 
  APP_CRASH("crash"), 
  SCENE_CHANGE("scene_change"), 
  SCENE_VIEW_TIME("scene_view"), 
  SCENE_LOAD_TIME("scene_load"), 
  LIST_VIEW_TIME("list_view"), 
  LOGIN("login"), 
  LOGOUT("logout"), 
  PUSH("push"), 
  LOCATION("location"), 
  BEACON_ENTER("beacon_enter"), 
  BEACON_EXIT("beacon_exit"), 
  BEACON_TRIGGER("beacon_trigger"), 
  FENCE_ENTER("fence_enter"), 
  FENCE_EXIT("fence_exit"), 
  FENCE_TRIGGER("fence_trigger"), 
  WEBVIEW("webview"), 
  BUTTON_PRESS("button_press"), 
  BACKKEY_PRESS("backkey_press"), 
  TIMER_FIRE("timer_fire"), 
  PULL("pull"), 
  SCAN("scan"), 
  SHAKE("shake"), 
  SWIPE_LEFT("swipe_left"), 
  SWIPE_RIGHT("swipe_right"), 
  MENU("menu"), 
  MARK_CONTENT_READ("mark_content_read"), 
  URL_SCHEME("url_scheme"), 
  MAILTO("mailto"), 
  TEL("tel"), 
  SMS("sms"), 
  HTTP("http"), 
  FACEBOOK_CONNECT("facebook_connect"), 
  SHARE("share"), 
  SHARE_FACEBOOK("facebook"), 
  SHARE_TWITTER("twitter"), 
  SHARE_EMAIL("email"), 
  SHARE_SMS("sms"), 
  UNITY("unity"), 
  TAPCENTIVE("tapcentive"), 
  USB("usb"), 
  ERROR("error"), 
  INFO("info"), 
  DEBUG_GENERIC_INFO("other", true), 
  DEBUG_GENERIC_ERROR("error", true), 
  DEBUG_START_SCENE("start_scene", true), 
  DEBUG_FORM("form", true), 
  DEBUG_STARTUP("startup", true), 
  DEBUG_UUID("uuid", true), 
  DEBUG_LOCAL_SCENE_CHANGE("local_scene_change", true), 
  DEBUG_LOCAL_SCENE_LOAD("local_scene_load", true), 
  DEBUG_BEACON_INFO("beacon_info", true), 
  DEBUG_LOCATION_INFO("location_info", true), 
  DEBUG_FENCE_INFO("fence_info", true), 
  DEBUG_UNITY_INFO("unity_info", true), 
  DEBUG_MEMORY_ERROR("memory_error", true);

  private String name;
  private boolean isDebugEvent;

  private LogCategory(String name)
  {
    this.name = name;
    isDebugEvent = false;
  }

  /**
   * The debug argument is not read: every constant built here is marked as a debug event, and all
   * shown constants pass true.
   */
  private LogCategory(String name, boolean debug) {
    this.name = name;
    isDebugEvent = true;
  }

  public final boolean isDebugEvent()
  {
    return isDebugEvent;
  }

  /**
   * Returns the wire name rather than the constant name, so concatenating BUTTON_PRESS yields
   * "button_press".
   */
  @Override
  public final String toString() {
    return name;
  }
}
