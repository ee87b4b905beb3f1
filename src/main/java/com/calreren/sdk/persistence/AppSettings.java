/*
 * Keeps SDK settings in memory and mirrors them to the private "JGOSettings" shared-preferences
 * file. A lazily created singleton reads every key once per process in loadPrefs, and most getters
 * call loadPrefs first. Setters either write their one key at once with apply, or change only the
 * field until saveSettings commits the whole set. The user name, session key and both preview keys
 * pass through Helpers encryption, keyed by the MD5 hex of the package name. Location floats use
 * -1000, and the timestamp uses 0, to mean unset; updateLocation accepts only fixes newer than the
 * stored one, and onReset and onDestroy both end in saveSettings.
 */
package com.calreren.sdk.persistence;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import com.calreren.sdk.config.AccountManager;
import com.calreren.sdk.infra.CalrerenCore;
import com.calreren.sdk.infra.Lifecycle;
import com.calreren.sdk.infra.NavigationStack;
import com.calreren.sdk.location.LocationFilter;
import com.calreren.sdk.media.CommonUtils;
import com.calreren.sdk.media.DeviceIds;
import com.calreren.sdk.media.Helpers;
import com.calreren.sdk.media.StringUtils;
import com.calreren.sdk.reporting.AnalyticsTracker;
import com.calreren.sdk.reporting.LogCategory;
import com.calreren.sdk.reporting.ReportManager;

import java.util.Locale;

/**
 * application settings stored in shared preferences
 *
 *
 * each setting has a preference key and is attached to a variable
 */
public class AppSettings implements Lifecycle {

  // ======================
  // static
  // ======================

  private static volatile AppSettings instance = null;
  private static final String TAG = AppSettings.class.getSimpleName();
  /**
   * Static, so the one-time load in loadPrefs happens once per process. It is set only at the end
   * of loadPrefs, after every field has been read, and nothing here resets it.
   */
  private static boolean loaded = false;

  /**
  * singleton
  *
  * @return instance of the object
  */
  public static AppSettings getInstance() {
    // Double-checked locking: the outer test skips the lock once the instance exists, and the
    // inner test stops two threads that both saw null from each building one. The field is
    // volatile, so a second thread sees a fully constructed object.
    if (instance == null) {
      synchronized (AppSettings.class) {
        if (instance == null) {
          instance = new AppSettings();
        }
      }
    }

    return instance;
  }

  // decrypt a preference item using a key derived from the package name
  //
  private static String decryptPref(SharedPreferences prefs, String key) {
    // Returns null for a missing or empty value, otherwise the result of
    // Helpers.decrypt. The key depends on the package name, so values written under
    // another package name cannot be read back.
    String ret = null;
    String pass = CommonUtils.md5Hex(CalrerenCore.getInstance().getPackageName());
    String value = prefs.getString(key, "");
    if (StringUtils.isNotEmpty(value)) {
      ret = Helpers.decrypt(pass, value);
    }
    return ret;
  }

  /**
   * Uses the same package-derived key as decryptPref. A null or empty value is stored as null,
   * which SharedPreferences treats as removing the key, so decryptPref later returns null for it.
   */
  private static void putEncryptedPref(SharedPreferences.Editor editor, String value, String key) {
    String pass = CommonUtils.md5Hex(CalrerenCore.getInstance().getPackageName());
    value = StringUtils.isNotEmpty(value) ? Helpers.encrypt(pass, value) : null;
    editor.putString(key, value);
    // commit writes synchronously and flushes everything already put on this editor. When
    // saveSettings passes its shared editor, the keys it set before each call are committed at
    // that point too.
    editor.commit();
  }

  /**
   * Each call returns a fresh editor on the same file that loadPrefs reads. Callers chain their
   * puts and end with apply, which updates the in-memory preferences at once and writes to disk in
   * the background.
   */
  private static SharedPreferences.Editor prefsEditor() {
    return CalrerenCore.getInstance().getContext().getSharedPreferences("JGOSettings", Context.MODE_PRIVATE).edit();
  }

  // ======================
  // Construction
  // ======================

  private AppSettings() {
  }

  // ======================
  // Private methods
  // ======================

  private synchronized void loadPrefs() {
    // Runs only once per process, and later calls return straight away, so changes made to the
    // file by anything other than this object are not read again. It is synchronized so that
    // concurrent first getters cannot both fill the fields.
    if (!loaded) {
      SharedPreferences prefs = CalrerenCore.getInstance().getContext()
        .getSharedPreferences("JGOSettings", Context.MODE_PRIVATE);
      // Most defaults here match the field initializers, so a first run with no stored keys leaves
      // the object as constructed. The exceptions are jp_site and jp_debug, whose defaults come
      // from elsewhere.
      serverResetKey = prefs.getString("server_reset_key", null);
      serverToken = prefs.getString("server_token", null);
      serverFlag = prefs.getBoolean("server_flag", false);
      serverData = prefs.getString("server_data", null);
      contentVersion = prefs.getString("content_version", null);
      patronId = prefs.getString("x-calreren-patron-id", null);
      forceUpgradeMinVersion = prefs.getString("force_upgrade_minimum_version", null);
      debugEnabled = prefs.getBoolean("debug_enabled", false);
      forceUpgradeRequired = prefs.getBoolean("force_upgrade_required", false);
      versionInstalled = prefs.getString("version_installed", null);
      sceneStack = prefs.getString("scene_stack", null);
      contentProperty = prefs.getString("content_property", null);
      appId = prefs.getString("appId", null);
      startTemplateId = prefs.getString("startTemplateId", null);
      startContentId = prefs.getString("startContentId", null);
      homeTemplateId = prefs.getString("homeTemplateId", null);
      homeContentId = prefs.getString("homeContentId", null);
      pushSceneId = prefs.getString("push_sceneId", null);
      pushContentId = prefs.getString("push_contentId", null);
      requestId = prefs.getLong("request_id", 0);
      // These four keys hold encrypted text and go through decryptPref; a value that is missing or
      // empty comes back null.
      previewApiKey = decryptPref(prefs, "preview_apikey");
      previewConsoleKey = decryptPref(prefs, "preview_consoleKey");
      previewLastJson = prefs.getString("preview_lastjson", null);
      userName = decryptPref(prefs, "name");
      sessionKey = decryptPref(prefs, "session_key");
      wiEmailUsername = prefs.getString("wi_email_username", "");
      pushToken = prefs.getString("push_token", "");
      uuid = prefs.getString("uuid", "");
      macAddress = prefs.getString("mac_address", "");
      wasConnected = prefs.getBoolean("was_connected", true);
      jpServer = prefs.getString("jp_server", "");
      // With no stored site, the site from the AccountManager config is used. When CommonUtils
      // reports debug mode, the chosen site is pushed back into AccountManager, so a site stored
      // earlier overrides the configured one.
      jpSite = prefs.getString("jp_site", AccountManager.getInstance().getConfig().getSite());
      if (CommonUtils.isDebugEnabled()) {
        AccountManager.getInstance().setSite(jpSite);
      }
      jpSecureConnection = prefs.getBoolean("jp_secure_connection", true);
      // A stored flag wins. Only when none exists does CommonUtils debug mode decide the value,
      // and isDebugEnabled later ORs it with debugEnabled.
      jpDebug = prefs.getBoolean("jp_debug", CommonUtils.isDebugEnabled());
      gaPropertyId = prefs.getString("ga_propertyId", null);
      longpollDelay = prefs.getFloat("longpoll_delay", 2);
      longpollThreshold = prefs.getFloat("longpoll_threshold", 30);
      promptServiceCamera = prefs.getBoolean("prompt_service_camera", false);
      promptServicePush = prefs.getBoolean("prompt_service_push", false);
      promptServiceLocation = prefs.getBoolean("prompt_service_location", false);
      beaconRegions = prefs.getString("beacon_regions", null);
      // -1 means no beacon is stored.
      inBeaconId = prefs.getInt("in_beacon_id", -1);
      inFencesId = prefs.getString("in_fences_id", null);

      // -1000 is the unset marker for every GPS float. It lies outside the range of any real
      // latitude or longitude, so the check below can tell a real fix from none.
      gpsLatitude = prefs.getFloat("gps_latitude", -1000);
      gpsLongitude = prefs.getFloat("gps_longtiude", -1000);

      gpsAltitude = prefs.getFloat("gps_altitude", -1000);
      gpsBearing = prefs.getFloat("gps_bearing", -1000);
      gpsSpeed = prefs.getFloat("gps_speed", -1000);
      gpsAccuracy = prefs.getFloat("gps_accuracy", -1000);
      gpsTimestamp = prefs.getLong("gps_timestamp", 0);
      gpsProvider = prefs.getString("gps_provider", null);
      locationString = prefs.getString("location_string", null);
      // A stored string wins, unless it is the text of two unset markers, in which case it is
      // dropped. If no string was stored but both coordinates are real, one is rebuilt; for
      // example, 52.5 and 13.25 give "52.5,13.25".
      if (locationString != null) {
        // if locationString is "-1000.0,-1000.0", clear it
        if (Helpers.textEquals(locationString, "-1000.0,-1000.0", false)) {
          locationString = null;
        }
      } else {
        if (gpsLatitude > -1000 && gpsLongitude > -1000) {
          locationString = gpsLatitude + "," + gpsLongitude;
        }
      }
      locationExtra = prefs.getString("location_extra", null);
      locationServicesStatus = prefs.getBoolean("location_services_status", true);
      bluetoothStatus = prefs.getBoolean("bluetooth_status", true);

      // Set last, so an exception part way through leaves loaded false and the next getter retries
      // the whole load.
      loaded = true;
    }
  }

  /**
   * Writes only the location group plus location_services_status, asynchronously with apply.
   * bluetooth_status and every other setting wait for saveSettings.
   */
  private synchronized void saveLocation() {
    SharedPreferences.Editor editor = prefsEditor();
    editor.putFloat("gps_latitude", gpsLatitude)
      .putFloat("gps_longtiude", gpsLongitude)
      .putFloat("gps_altitude", gpsAltitude)
      .putFloat("gps_speed", gpsSpeed)
      .putFloat("gps_bearing", gpsBearing)
      .putFloat("gps_accuracy", gpsAccuracy)
      .putLong("gps_timestamp", gpsTimestamp)
      .putString("gps_provider", gpsProvider)
      .putString("location_string", locationString)
      .putString("location_extra", locationExtra)
      .putBoolean("location_services_status", locationServicesStatus)
      .apply();
  }

  // ======================
  // Members
  // ======================

  private String userName;
  private String sessionKey;
  private String pushToken;
  private String uuid;
  private String macAddress;
  private boolean wasConnected = true;

  private String jpSite;
  private String jpServer;
  private boolean jpSecureConnection = true;
  private boolean jpDebug = false;
  private boolean debugEnabled = false;

  private boolean forceUpgradeRequired = false;
  private String forceUpgradeMinVersion = null;
  private String patronId = null;
  private String serverResetKey = null;
  // values the server sends in response headers (fence.ConfigRequest)
  private String serverToken = null;
  private boolean serverFlag = false;
  private String serverData = null;
  private String contentVersion = null;
  private String versionInstalled = null;
  private String sceneStack = null;
  /**
   * The next id that nextRequestId hands out. It is written on every call, so ids keep rising
   * across restarts.
   */
  private long requestId = 0;
  private String contentProperty = null;
  private String appId = null;
  private String startTemplateId = null;
  private String startContentId = null;
  private String homeTemplateId = null;
  private String homeContentId = null;

  private String previewApiKey = null;
  private String previewLastJson = null;
  private String previewConsoleKey = null;

  /**
   * Every GPS float starts at the -1000 unset marker, and clearLocation puts them back to it.
   */
  private float gpsLatitude = -1000;
  private float gpsLongitude = -1000;
  private float gpsAltitude = -1000;
  private float gpsBearing = -1000;
  private float gpsSpeed = -1000;
  private float gpsAccuracy = -1000;

  /**
   * Zero means no fix. hasLocation tests this rather than the coordinates, and updateLocation
   * accepts only fixes with a later time.
   */
  private long gpsTimestamp = 0;
  /**
   * Latitude and longitude joined by a comma, or null when there is no fix.
   */
  private String locationString = null;
  private String gpsProvider = null;
  /**
   * Slash-separated summary built by describeLocation.
   */
  private String locationExtra = null;

  private boolean locationServicesStatus = true;
  private boolean bluetoothStatus = true;
  private String pushSceneId = null, pushContentId = null;
  private String gaPropertyId = null;
  private float longpollThreshold = 30;
  private float longpollDelay = 2;

  // whether the location, push and camera prompts have already been shown
  private boolean promptServiceLocation = false;
  private boolean promptServicePush = false;
  private boolean promptServiceCamera = false;
  private String beaconRegions = null;
  /**
   * -1 means the device is not in any stored beacon.
   */
  private int inBeaconId = -1;
  private String inFencesId = null;
  private String wiEmailUsername = null;

  // ============
  // Getters
  // ============
  public final String getPushContentId() {
    // loadPrefs runs first so the field holds the stored value; most getters below follow the same
    // pattern.
    loadPrefs();
    return this.pushContentId;
  }

  /**
   * Changes memory only; nothing is written until saveSettings. Because debugEnabled is cleared
   * too, isDebugEnabled then depends on jpDebug alone.
   */
  public final void clearForceUpgrade() {
    forceUpgradeMinVersion = null;
    forceUpgradeRequired = false;
    debugEnabled = false;
  }

  public final String getServerResetKey() {
    loadPrefs();
    return serverResetKey;
  }

  public final String getForceUpgradeMinVersion() {
    loadPrefs();
    return forceUpgradeMinVersion;
  }

  public final String getPatronId() {
    loadPrefs();
    // Never returns null: a missing id becomes the empty string.
    return patronId != null ? patronId : "";
  }

  /**
   * The player id is the account number the server sends as a variable, the same value the USB
   * card writer writes; empty while none arrived.
   */
  public final String getPlayerId() {
    // The env value is tried first and the object store only if that is null; whichever is found
    // is converted by CommonUtils.toStringValue. No loadPrefs call is made, because nothing here
    // comes from the preference file.
    Object accountNumber = CalrerenCore.getInstance().settings.getEnvValue("accountnumber");
    if (accountNumber == null) {
      accountNumber = CalrerenCore.getInstance().settings.getObject("accountnumber");
    }
    return accountNumber != null ? CommonUtils.toStringValue(accountNumber) : "";
  }

  public final boolean isDebugEnabled() {
    loadPrefs();
    // A non-short-circuit OR of two booleans, true if either the settable debug flag or the jp
    // flag is on.
    return debugEnabled | jpDebug;
  }

  public final float getLongpollThreshold() {
    loadPrefs();
    return longpollThreshold;
  }

  public final float getLongpollDelay() {
    loadPrefs();
    return longpollDelay;
  }

  public final String getSceneStack() {
    loadPrefs();
    return sceneStack;
  }

  /**
   * Synchronized so two callers never get the same id. For example, with 5 stored the call returns
   * 5, keeps 6 and writes 6, so after a restart the next id is 6.
   */
  public final synchronized long nextRequestId() {
    loadPrefs();
    long ret = requestId++;
    prefsEditor().putLong("request_id", requestId).apply();

    return ret;
  }

  public final String getContentProperty() {
    loadPrefs();
    return contentProperty;
  }

  public final String getAppId() {
    loadPrefs();
    return appId;
  }

  public final String getHomeTemplateId() {
    loadPrefs();
    return homeTemplateId;
  }

  public final String getHomeContentId() {
    loadPrefs();
    return homeContentId;
  }

  public final String getStartTemplateId() {
    loadPrefs();
    return startTemplateId;
  }

  public final String getStartContentId() {
    loadPrefs();
    return startContentId;
  }

  public final String getPreviewApiKey() {
    loadPrefs();
    return previewApiKey;
  }

  public final String getPreviewConsoleKey() {
    loadPrefs();
    return previewConsoleKey;
  }

  public final String getPreviewLastJson() {
    loadPrefs();
    return previewLastJson;
  }

  public final String getPushToken() {
    loadPrefs();
    return pushToken;
  }

  public final String getUuid() {
    loadPrefs();
    return uuid;
  }

  public final String getMacAddress() {
    loadPrefs();
    // A null or empty address is fetched from DeviceIds and cached in the field. It reaches the
    // file only when saveSettings runs.
    if (!StringUtils.isNotEmpty(macAddress)) {
      macAddress = DeviceIds.getMacAddress2();
    }
    return macAddress;
  }

  // is service prompt done?
  public final boolean isPromptServiceLocation() {
    // The prompt and beacon getters skip loadPrefs. Until some other method has loaded the
    // settings, they return the field initializers: false, null or -1.
    return promptServiceLocation;
  }

  public final boolean isPromptServicePush() {
    return promptServicePush;
  }

  public final boolean isPromptServiceCamera() {
    return promptServiceCamera;
  }

  // beacon information
  public final String getBeaconRegions() {
    return beaconRegions;
  }

  public final synchronized String describeLocation(Location location) {
    // Null gives the empty string. Otherwise the fields are altitude with no decimals, accuracy
    // with two, a fixed 0, speed, bearing, fix time in whole seconds and provider; Locale.US keeps
    // the decimal point a dot. For example, altitude 35.6, accuracy 4.5, speed 0, bearing 90, time
    // 12345678 ms and provider gps give "36/4.50/0/0/90/12345/gps".
    return location == null
      ? ""
      : String.format(Locale.US, "%.0f/%.2f/%d/%.0f/%.0f/%d/%s",
                      location.getAltitude(),
                      location.getAccuracy(),
                      0,
                      location.getSpeed(),
                      location.getBearing(),
                      location.getTime() / 1000,
                      location.getProvider());

  }

  // ============
  // Setters
  // ============

  public final void setLongpollTiming(float delay, float threshold) {
    // Updates both fields and writes both keys in one apply.
    longpollDelay = delay;
    longpollThreshold = threshold;
    prefsEditor()
      .putFloat("longpoll_threshold", longpollThreshold)
      .putFloat("longpoll_delay", longpollDelay)
      .apply();
  }

  public final void setServerResetKey(String serverResetKey) {
    // Changes memory only; saveSettings stores it under server_reset_key.
    this.serverResetKey = serverResetKey;
  }

  public final void setServerToken(String serverToken) {
    // saveSettings does not write server_token, so this apply is the only thing that stores it.
    this.serverToken = serverToken;
    prefsEditor().putString("server_token", this.serverToken).apply();
  }

  public final void setServerFlag(boolean serverFlag) {
    // Like the token, server_flag and server_data are stored only by their own setters.
    this.serverFlag = serverFlag;
    prefsEditor().putBoolean("server_flag", this.serverFlag).apply();
  }

  public final void setServerData(String serverData) {
    this.serverData = serverData;
    prefsEditor().putString("server_data", this.serverData).apply();
  }

  public final String getContentVersion() {
    loadPrefs();
    return contentVersion;
  }

  public final void setContentVersion(String contentVersion) {
    // content_version is also missing from saveSettings, so it is written here at once.
    this.contentVersion = contentVersion;
    prefsEditor().putString("content_version", this.contentVersion).apply();
  }

  /**
   * Persisted, and read back by loadPrefs, so a tap on the notification still navigates after a
   * restart.
   */
  public final void setPushScene(String sceneId, String contentId) {
    pushSceneId = sceneId;
    pushContentId = contentId;
    prefsEditor().putString("push_sceneId", pushSceneId)
      .putString("push_contentId", pushContentId)
      .apply();
  }

  public final void setLocationServicesStatus(boolean status) {
    // Writes and publishes only on a real change; the new state is also set as the location_status
    // env value.
    if (locationServicesStatus != status) {
      locationServicesStatus = status;
      prefsEditor().putBoolean("location_services_status", locationServicesStatus).apply();
      CalrerenCore.getInstance().settings.setEnvValue("location_status", locationServicesStatus);
    }
  }

  /** store latest location as a) FG or BG, b) valid or not
   * return true if it changes the location (which might need to be updated on the server)
   */
  public final boolean updateLocation(Location location, boolean isForeground) {
    // A non-null location marks location services as on, but only in memory; the file keeps the
    // old status until saveLocation or saveSettings runs.
    boolean wasChanged = false;
    if (location != null) {
      locationServicesStatus = true;
    }

    LocationFilter.getInstance();
    // LocationFilter decides freshness, and only a fresh fix can replace the stored one.
    boolean isValid = LocationFilter.isFreshLocation(location);
    if (isValid) {
      // A fix that is not newer than the saved one is logged and dropped. For example, a saved
      // time of 1000 and a new time of 1000 are rejected, because equal counts as older.
      if (location.getTime() <= gpsTimestamp) {
        ReportManager.getInstance().logInfoSimple(LogCategory.DEBUG_LOCATION_INFO,
                                                  "new location is OLDER than the saved location, ignored");
      } else {
        // Doubles are narrowed to float for storage, so coordinates keep only about seven
        // significant digits.
        gpsLatitude = (float) location.getLatitude();
        gpsLongitude = (float) location.getLongitude();
        gpsAltitude = (float) location.getAltitude();
        gpsSpeed = location.getSpeed();
        gpsBearing = location.getBearing();
        gpsAccuracy = location.getAccuracy();
        gpsTimestamp = location.getTime();
        gpsProvider = location.getProvider();
        locationString = gpsLatitude + "," + gpsLongitude;
        locationExtra = describeLocation(location);
        saveLocation();
        wasChanged = true;
      }
    }

    // log it
    ReportManager reportManager = ReportManager.getInstance();
    if (location != null) {
      // The age of the fix against the device clock, in seconds: now at 10500 ms and a fix at
      // 10000 ms give 0.5.
      float ageSeconds = (System.currentTimeMillis() - location.getTime()) / 1000.0f;
      StringBuilder msg = new StringBuilder();
      msg.append(isForeground ? "[fg]" : "[bg]").append("->");
      msg.append(String.format(Locale.US, "%.6f", location.getLatitude())).append(',');
      msg.append(String.format(Locale.US, "%.6f", location.getLongitude())).append(',');
      msg.append(location.getProvider()).append(',');
      msg.append("acc= ").append(location.getAccuracy()).append(',');
      msg.append("age= ").append(String.format(Locale.US, "%.1f", ageSeconds)).append(',');
      msg.append("isValid=").append(isValid);
      // Fresh fixes are logged under LOCATION and the rest under DEBUG_LOCATION_INFO; a null
      // location is not logged at all.
      reportManager.logInfoSimple(isValid ? LogCategory.LOCATION : LogCategory.DEBUG_LOCATION_INFO, msg.toString());
    }

    return wasChanged;
  }

  /**
   * Like the prompt getters, this and getInFencesId skip loadPrefs.
   */
  public final int getInBeaconId() {
    return inBeaconId;
  }

  public final String getInFencesId() {
    return inFencesId;
  }

  public final String getUserName() {
    loadPrefs();
    return userName;
  }

  public final String getSessionKey() {
    loadPrefs();
    return sessionKey;
  }

  public final String getSessionKeyPrefix() {
    loadPrefs();
    // Returns at most the first six characters: "abcdefgh" gives "abcdef", "abc" stays "abc", and
    // null gives "".
    return sessionKey != null
      ? sessionKey.length() > 6 ? sessionKey.substring(0, 6) : sessionKey
      : "";
  }

  public final synchronized void clearSessionKey() {
    // Writing null removes the key, so decryptPref returns null for it after a restart.
    sessionKey = null;
    prefsEditor().putString("session_key", sessionKey).apply();
  }

  public final boolean isJpSecureConnection() {
    loadPrefs();
    return jpSecureConnection;
  }

  public final boolean isJpDebug() {
    loadPrefs();
    return jpDebug;
  }

  public final String getJpSite() {
    loadPrefs();
    return jpSite;
  }

  public final String getJpServer() {
    loadPrefs();
    return jpServer;
  }

  public final String getGaPropertyId() {
    loadPrefs();
    return gaPropertyId;
  }

  public final boolean hasGaPropertyId() {
    // Reads the field without loadPrefs, so it is false until something has loaded or set the id.
    return StringUtils.isNotEmpty(gaPropertyId);
  }

  public final boolean hasLocation() {
    // The timestamp, not the coordinates, marks a stored fix; clearLocation sets it to 0. Like
    // hasGaPropertyId, it skips loadPrefs.
    return gpsTimestamp > 0;
  }

  public final float getGpsLatitude() {
    loadPrefs();
    return gpsLatitude;
  }

  public final float getGpsLongitude() {
    loadPrefs();
    return gpsLongitude;
  }

  public final float getGpsAltitude() {
    loadPrefs();
    return gpsAltitude;
  }

  public final float getGpsSpeed() {
    loadPrefs();
    return gpsSpeed;
  }

  public final float getGpsBearing() {
    loadPrefs();
    return gpsBearing;
  }

  public final float getGpsAccuracy() {
    loadPrefs();
    return gpsAccuracy;
  }

  public final long getGpsTimestamp() {
    loadPrefs();
    return gpsTimestamp;
  }

  public final String getGpsProvider() {
    loadPrefs();
    return gpsProvider;
  }

  public final String getLocationString() {
    loadPrefs();
    return locationString;
  }

  public final String getLocationExtra() {
    loadPrefs();
    return locationExtra;
  }

  public final boolean isLocationServicesStatus() {
    loadPrefs();
    return locationServicesStatus;
  }

  public final boolean isBluetoothStatus() {
    loadPrefs();
    return bluetoothStatus;
  }

  public final String getPushSceneId() {
    loadPrefs();
    return pushSceneId;
  }


  // ======================
  // Lifecycle implementation methods
  // ======================

  @Override
  public final void onAppCreated() {
  }

  @Override
  public final void onStart() {

  }

  @Override
  public final void onResume() {

  }

  @Override
  public final void onPause() {

  }

  @Override
  public final void onReset() {
    // clearForceUpgrade and the field resets change memory only, while clearLocation and
    // clearSessionKey write their own keys. The final saveSettings commits everything else in one
    // synchronous write.
    clearForceUpgrade();
    clearLocation();
    clearSessionKey();

    // saveSettings writes scene_stack from NavigationStack rather than from this field, so
    // clearing it affects only getSceneStack in this process.
    sceneStack = null;
    contentProperty = null;
    homeTemplateId = null;
    homeContentId = null;
    startContentId = null;
    startTemplateId = null;
    pushSceneId = null;
    pushContentId = null;

    saveSettings();
  }

  @Override
  public final void onStop() {

  }

  @Override
  public final void onDestroy() {
    // Commits every field synchronously, so settings changed only in memory survive the process.
    saveSettings();
  }

  @Override
  public final void onTrimMemory() {

  }

  @Override
  public final void onActivityCreated() {

  }

  // ======================
  // Public methods
  // ======================
  public final void setForceUpgradeMinVersion(String forceUpgradeMinVersion) {
    // Changes memory only, like setForceUpgradeRequired and setDebugEnabled; saveSettings stores
    // them.
    this.forceUpgradeMinVersion = forceUpgradeMinVersion;
  }

  public final boolean homeIdsChanged(String templateId, String contentId) {
    // True when either id differs from the stored one. The fields are compared without calling
    // loadPrefs.
    return !Helpers.textEquals(homeTemplateId, templateId, true) ||
      !Helpers.textEquals(homeContentId, contentId, true);
  }

  public final void setBluetoothStatus(boolean bluetoothStatus) {
    this.bluetoothStatus = bluetoothStatus;
    prefsEditor().putBoolean("bluetooth_status", this.bluetoothStatus).apply();
  }

  public final void setPatronId(String patronId) {
    this.patronId = patronId;
    prefsEditor().putString("x-calreren-patron-id", this.patronId).apply();
  }

  public final void setDebugEnabled(boolean debugEnabled) {
    this.debugEnabled = debugEnabled;
  }

  public final boolean startIdsChanged(String templateId, String contentId) {
    // Same rule as homeIdsChanged, applied to the start ids.
    return !Helpers.textEquals(startTemplateId, templateId, true) ||
      !Helpers.textEquals(startContentId, contentId, true);
  }

  public final void setContentProperty(String contentProperty) {
    this.contentProperty = contentProperty;
    prefsEditor().putString("content_property", this.contentProperty).apply();
  }

  public final void setForceUpgradeRequired(boolean required) {
    this.forceUpgradeRequired = required;
  }

  public final void setAppId(String appId) {
    this.appId = appId;
    prefsEditor().putString("appId", this.appId).apply();
  }

  // service prompt done
  public final void markLocationPromptShown(boolean shown) {
    // Sets the flag to true and writes it at once, so the prompt counts as shown across restarts.
    promptServiceLocation = true;
    prefsEditor().putBoolean("prompt_service_location", promptServiceLocation).apply();
  }

  public final void setPreviewLastJson(String previewLastJson) {
    this.previewLastJson = previewLastJson;
    prefsEditor().putString("preview_lastjson", this.previewLastJson).apply();
  }

  public final void setUuid(String uuid) {
    this.uuid = uuid;
    prefsEditor().putString("uuid", this.uuid).apply();
  }

  public final void clearUserName(String name) {
    this.userName = null;
    // Writes null, which removes the stored name.
    prefsEditor().putString("name", this.userName).apply();
  }

  /* Sets the sessionKey.
   *
   * @return true if the session_key actually changed, false otherwise
   */
  public final boolean setSessionKey(String newSessionKey) {
    // The comparison runs before the assignment, so the result reflects the old key. The encrypted
    // write happens only on a change; setting the same key twice writes once and returns false the
    // second time.
    boolean changed = !Helpers.textEquals(sessionKey, newSessionKey, true);
    this.sessionKey = newSessionKey;
    if (changed) {
      putEncryptedPref(prefsEditor(), this.sessionKey, "session_key");
    }
    return changed;
  }

  public final void setJpSite(String jpSite) {
    // The jp setters change memory only; saveSettings stores them.
    this.jpSite = jpSite;
  }

  public final void setHomeTemplateId(String homeTemplateId) {
    this.homeTemplateId = homeTemplateId;
    prefsEditor().putString("homeTemplateId", this.homeTemplateId).apply();
  }

  // service prompt done
  public final void markPushPromptShown(boolean shown) {
    promptServicePush = true;
    prefsEditor().putBoolean("prompt_service_push", promptServicePush).apply();
  }

  public final void setHomeContentId(String homeContentId) {
    this.homeContentId = homeContentId;
    prefsEditor().putString("homeContentId", this.homeContentId).apply();
  }

  // service prompt done
  public final void markCameraPromptShown(boolean shown) {
    promptServiceCamera = true;
    prefsEditor().putBoolean("prompt_service_camera", promptServiceCamera).apply();
  }

  public final void setJpServer(String jpServer) {
    this.jpServer = jpServer;
  }

  public final void setStartTemplateId(String startTemplateId) {
    this.startTemplateId = startTemplateId;
    prefsEditor().putString("startTemplateId", this.startTemplateId).apply();
  }

  public final void setJpSecureConnection(boolean jpSecureConnection) {
    this.jpSecureConnection = jpSecureConnection;
  }

  public final void setStartContentId(String startContentId) {
    this.startContentId = startContentId;
    prefsEditor().putString("startContentId", this.startContentId).apply();
  }

  public final void setJpDebug(boolean jpDebug) {
    this.jpDebug = jpDebug;
  }

  /**
   * Written encrypted, as loadPrefs decrypts this key.
   */
  public final void setPreviewApiKey(String previewApiKey) {
    this.previewApiKey = previewApiKey;
    // The same encryption that saveSettings uses; an empty key removes the stored value.
    putEncryptedPref(prefsEditor(), this.previewApiKey, "preview_apikey");
  }

  public final synchronized void saveSettings() {
    // Writes every field as it stands without calling loadPrefs, so any field not yet loaded is
    // written with its initializer value.
    SharedPreferences prefs = CalrerenCore.getInstance().getContext()
      .getSharedPreferences("JGOSettings", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = prefs.edit();
    editor.putString("server_reset_key", serverResetKey);
    editor.putString("force_upgrade_minimum_version", forceUpgradeMinVersion);
    editor.putString("x-calreren-patron-id", patronId);
    editor.putBoolean("debug_enabled", debugEnabled);
    editor.putBoolean("force_upgrade_required", forceUpgradeRequired);
    editor.putString("version_installed", versionInstalled);
    // The stack is taken from NavigationStack at save time, not from the sceneStack field.
    editor.putString("scene_stack", NavigationStack.getInstance().serialize());
    editor.putLong("request_id", requestId);
    editor.putString("content_property", contentProperty);
    editor.putString("appId", appId);
    editor.putString("homeTemplateId", homeTemplateId);
    editor.putString("homeContentId", homeContentId);
    editor.putString("startTemplateId", startTemplateId);
    editor.putString("startContentId", startContentId);
    // authentication data
    putEncryptedPref(editor, previewApiKey, "preview_apikey");
    putEncryptedPref(editor, previewConsoleKey, "preview_consoleKey");
    editor.putString("preview_lastjson", previewLastJson);
    putEncryptedPref(editor, userName, "name");
    putEncryptedPref(editor, sessionKey, "session_key");

    editor.putString("push_token", pushToken);
    editor.putString("uuid", uuid);
    editor.putString("mac_address", macAddress);
    editor.putBoolean("was_connected", wasConnected);

    editor.putString("jp_site", jpSite);
    editor.putString("jp_server", jpServer);
    editor.putBoolean("jp_secure_connection", jpSecureConnection);
    editor.putBoolean("jp_debug", jpDebug);
    editor.putString("ga_propertyId", gaPropertyId);

    editor.putFloat("longpoll_threshold", longpollThreshold);
    editor.putFloat("longpoll_delay", longpollDelay);

    editor.putString("wi_email_username", wiEmailUsername);

    editor.putBoolean("prompt_service_camera", promptServiceCamera);
    editor.putBoolean("prompt_service_push", promptServicePush);
    editor.putBoolean("prompt_service_location", promptServiceLocation);
    editor.putString("beacon_regions", beaconRegions);
    editor.putInt("in_beacon_id", inBeaconId);
    editor.putString("in_fences_id", inFencesId);

    // location data
    editor.putFloat("gps_latitude", gpsLatitude);
    editor.putFloat("gps_longtiude", gpsLongitude);
    editor.putFloat("gps_altitude", gpsAltitude);
    editor.putFloat("gps_accuracy", gpsAccuracy);
    editor.putFloat("gps_speed", gpsSpeed);
    editor.putFloat("gps_bearing", gpsBearing);
    editor.putLong("gps_timestamp", gpsTimestamp);
    editor.putString("gps_provider", gpsProvider);
    editor.putString("location_string", locationString);
    editor.putString("location_extra", locationExtra);
    editor.putBoolean("location_services_status", locationServicesStatus);
    editor.putBoolean("bluetooth_status", bluetoothStatus);
    // written synchronously
    editor.commit();
  }

  public final void setPreviewConsoleKey(String previewConsoleKey) {
    this.previewConsoleKey = previewConsoleKey;
    putEncryptedPref(prefsEditor(), this.previewConsoleKey, "preview_consoleKey");
  }

  public final synchronized void clearLocation() {

    // Resets every float to the unset marker and marks location services off, then saves.
    // Afterwards hasLocation is false, and updateLocation accepts the next fresh fix whose time is
    // positive.
    gpsLatitude = -1000;
    gpsLongitude = -1000;
    gpsAltitude = -1000;
    gpsSpeed = -1000;
    gpsBearing = -1000;
    gpsAccuracy = -1000;

    gpsTimestamp = 0;
    gpsProvider = null;
    locationString = null;
    locationExtra = null;
    locationServicesStatus = false;

    saveLocation();
  }

  public final void setPushToken(String pushToken) {
    this.pushToken = pushToken;
    prefsEditor().putString("push_token", this.pushToken).apply();
  }

  // restarts analytics when the property id changes
  public final void setGaPropertyId(String gaPropertyId) {
    // Compared before the assignment, so trackers reload only on a real change. The new id is kept
    // in memory and stored by saveSettings.
    boolean changed = !Helpers.textEquals(gaPropertyId, this.gaPropertyId, false);
    this.gaPropertyId = gaPropertyId;
    if (changed) {
      AnalyticsTracker.getInstance().reloadTrackers();
    }
  }
}
