/*
 * Central singleton that ties the SDK's modules to the application and activity lifecycle.
 * initialize stores the application context and package name, installs the crash handler, and
 * resolves the account config and debug flag from its argument or the manifest metadata. It then
 * builds the shared VariableStore and sends onAppCreated to an ordered list of Lifecycle modules;
 * start, pause, resume, stop, reset, destroy and trimMemory send the matching callback to the same
 * list in the same order. attachActivity binds the hosting JGOMainActivity, which later drives
 * screen display, activity launches and UI-thread work.
 */
package com.calreren.sdk.infra;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.calreren.sdk.DataType;
import com.calreren.sdk.ObservableText;
import com.calreren.sdk.config.AccountConfig;
import com.calreren.sdk.config.AccountManager;
import com.calreren.sdk.action.ActionTypeIds;
import com.calreren.sdk.action.EventNames;
import com.calreren.sdk.action.NavigateAction;
import com.calreren.sdk.cache.Scheduler;
import com.calreren.sdk.cache.VarCache;
import com.calreren.sdk.infra.usb.AppState;
import com.calreren.sdk.location.LocationFilter;
import com.calreren.sdk.location.beacon.BeaconFenceManager;
import com.calreren.sdk.location.fences.FenceManager;
import com.calreren.sdk.scene.SceneState;
import com.calreren.sdk.scene.VariableStore;
import com.calreren.sdk.style.CompositeKey;
import com.calreren.sdk.style.PropertyKeys;
import com.calreren.sdk.style.ViewTypes;
import com.calreren.sdk.fence.ApiClient;
import com.calreren.sdk.fence.ImageQueue;
import com.calreren.sdk.fence.StartupManager;
import com.calreren.sdk.fence.SyncSequencer;
import com.calreren.sdk.persistence.AppSettings;
import com.calreren.sdk.persistence.StatePersister;
import com.calreren.sdk.reporting.LogCategory;
import com.calreren.sdk.reporting.ReportManager;
import com.calreren.sdk.session.SessionManager;
import com.calreren.sdk.ui.activity.JGOMainActivity;
import com.calreren.sdk.media.CommonUtils;
import com.calreren.sdk.media.Helpers;
import com.calreren.sdk.media.LocaleInfo;
import com.calreren.sdk.media.StringUtils;
import com.calreren.sdk.sensors.WebBridge;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Observer;

public class CalrerenCore {
    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully constructed
     * object to other threads.
     */
    private static volatile CalrerenCore instance = null;
    static final String TAG = CalrerenCore.class.getSimpleName();
    /**
     * Set true when an activity is attached or resumed and false on stop; read through isResumed.
     */
    private boolean resumed;
    /**
     * Created lazily by the first addObserver call; until then postEvent drops every event.
     */
    private ObservableText eventNotifier;

    /**
     * Built by initModules in a fixed order that every lifecycle fan-out walks front to back. It
     * is null until initialize, attachActivity, start, pause or reset first builds it.
     */
    private List<Lifecycle> modules;
    private Context appContext;
    private String packageName;
    boolean started;
    /**
     * Null until attachActivity; while it is null, startActivity, startActivityForResult and
     * runOnUiThread silently do nothing.
     */
    private JGOMainActivity activity;
    /**
     * Replaced by restart and emptied by reset; other classes read it directly, for example
     * NavigationStack when it checks that a scene still exists.
     */
    public VariableStore settings;
    /**
     * These three flags feed hasPendingPrompt and are cleared together by clearPending on pause
     * and on reset.
     */
    private boolean pushPending = false;
    private boolean locationPending = false;
    private boolean cameraPending = false;
    /**
     * Set only at the end of initialize, after every module's onAppCreated and the base URL setup
     * have run.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private boolean initialized = false;
    /**
     * Set from outside through setReadyToShow. showCurrentScreen does nothing until both this flag
     * and initialized are true.
     */
    private boolean readyToShow = false;

    private CalrerenCore() {
        // private so users will be forced to use getInstance
    }

    /**
     * The second null check inside the lock stops two threads that both saw null from each
     * creating an instance.
     */
    public static CalrerenCore getInstance() {
        if (instance == null) {
            synchronized (CalrerenCore.class) {
                if (instance == null) {
                    instance = new CalrerenCore();
                }
            }
        }
        return instance;
    }

    /**
     * Calling this loads the class and runs its static initialisers, with no other effect.
     */
    public static void warmUp() {
        // throwaway to cause static class init
    }

    /**
     * Builds a JavaScript call carrying a JSON string, e.g.
     * setCalrerenData('{"requested_data_type":"T", "T":"value"}'). Values are inserted as they are,
     * with no escaping.
     */
    public static String buildDataScript(String dataType) {
        StringBuilder sb = new StringBuilder();
        sb.append("setJoingoData('{\"requested_data_type\":\"");
        sb.append(dataType);
        // An unrecognised type matches none of the branches below, so value stays empty. Each
        // branch quotes its own value, and error cases write an empty string followed by an extra
        // error member.
        String value = "";
        sb.append("\", \"");

        AppSettings appSettings = AppSettings.getInstance();
        if (Helpers.textEquals(dataType, DataType.API_KEY.getName(), false)) {
            value = "\"" + AccountManager.getInstance().getConfig().getClientId() + "\"";
        } else if (Helpers.textEquals(dataType, DataType.DEVICE_TOKEN.getName(), false)) {
            value = "\"" + DeviceId.getDeviceId() + "\"";
        } else if (Helpers.textEquals(dataType, DataType.LOCATION.getName(), false)) {
            if (appSettings.hasLocation()) {
                // Latitude and longitude are joined into one quoted string, e.g. "12.5,-3.25". A
                // location-extra value, when stored, is added as a sibling member of the same JSON
                // object.
                value = "\"" + appSettings.getGpsLatitude() + "," +
                        appSettings.getGpsLongitude() + "\"";
                String locationExtra = appSettings.getLocationExtra();
                if (locationExtra != null) {
                    value += ", \"location-extra\": \"" + locationExtra + "\"";
                }
            } else {
                value = "\"\", \"error\":\"no location data available\"";
            }
        } else if (Helpers.textEquals(dataType, DataType.PLAYER_INFO.getName(), false)) {
            // The JSON key becomes playerid, while requested_data_type already holds the original
            // name, so for this type the two differ.
            dataType = "playerid";
            if (StringUtils.isNotEmpty(appSettings.getPlayerId())) {
                value = "\"" + appSettings.getPlayerId() + "\"";
            } else {
                value = "\"\", \"error\":\"no playerid available\"";
            }
        } else if (Helpers.textEquals(dataType, DataType.SESSION_KEY.getName(), false)) {
            if (StringUtils.isNotEmpty(appSettings.getSessionKey())) {
                value = "\"" + appSettings.getSessionKey() + "\"";
            } else {
                value = "\"\", \"error\":\"no session key available\"";
            }
        }
        sb.append(dataType).append("\":").append(value).append("}')");
        return sb.toString();
    }

    @SuppressWarnings("ConstantConditions")
    private void initModules() {
        // Order matters because each lifecycle loop walks this list front to back. ApiClient
        // receives every callback first and ActionHandler last.
        modules = new ArrayList<>();

        Lifecycle module;
        module = ApiClient.getInstance();
        modules.add(module);
        module = NavigationStack.getInstance();
        modules.add(module);
        module = ReportManager.getInstance();
        modules.add(module);
        module = StatePersister.getInstance();
        modules.add(module);
        module = AppSettings.getInstance();
        modules.add(module);
        module = LocationFilter.getInstance();
        modules.add(module);
        module = SyncSequencer.getInstance();
        modules.add(module);
        module = ImageQueue.getInstance();
        modules.add(module);
        module = SessionManager.getInstance();
        modules.add(module);
        module = VarCache.getInstance();
        modules.add(module);
        module = Scheduler.getInstance();
        modules.add(module);
        module = FenceManager.getInstance();
        modules.add(module);
        module = BeaconFenceManager.getInstance();
        modules.add(module);
        module = AppState.getInstance();
        modules.add(module);
        module = WebBridge.getInstance();
        modules.add(module);
        module = ActionQueue.getInstance();
        modules.add(module);
        module = ActionHandler.getInstance();
        modules.add(module);
    }

    public final void initialize(Application app, AccountConfig config) {
        // Must run before anything that needs a Context, because getContext and isInitialized both
        // depend on this field.
        appContext = app.getApplicationContext();

        packageName = app.getPackageName();

        // set up crash handler
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));

        // set locale
        LocaleInfo.setLocale(appContext, Locale.US.getLanguage());

        // take the account config (api key, etc.) from the manifest unless it was passed in here
        if (config != null) {
            // A caller-supplied config that has no install id gets one generated before it is
            // registered.
            if (!StringUtils.isNotEmpty(config.getInstallId())) {
                config.generateInstallId();
            }
            AccountManager.getInstance().addConfig(config);
        } else if (!CommonUtils.isDebugEnabled()) {
            // in debug mode the account config is not set up from the manifest
            try {
                // Both the property and the api key must be non-empty to configure the account. A
                // missing package, or a null metaData bundle (whose getString call then throws
                // NullPointerException), is ignored.
                ApplicationInfo ai = appContext.getPackageManager()
                        .getApplicationInfo(packageName, PackageManager.GET_META_DATA);
                Bundle meta = ai.metaData;
                String property = meta.getString("jgo_active_property");
                String apiKey = meta.getString("jgo_api_key");
                if (StringUtils.isNotEmpty(property) && StringUtils.isNotEmpty(apiKey)) {
                    AccountManager.getInstance().configure(property, apiKey);
                }
            } catch (PackageManager.NameNotFoundException | NullPointerException ignored) {
            }
        }

        // is this debug build?
        try {
            // The debug override is applied only after the account branch above has already
            // checked isDebugEnabled, so that check does not see this manifest flag. A missing key
            // yields false.
            ApplicationInfo ai = appContext.getPackageManager()
                    .getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            Bundle meta = ai.metaData;
            boolean isDebug = meta.getBoolean("jgo_is_debug", false);
            CommonUtils.setDebugOverride(isDebug);
        } catch (PackageManager.NameNotFoundException | NullPointerException ignored) {
        }

        // set up our style/action type ids once, early.
        ViewTypes.initTypeIds();
        ActionTypeIds.populate();
        EventNames.populate();
        PropertyKeys.initNameIds();

        // settings must exist before the modules are created, since module code reads
        // CalrerenCore.settings.
        settings = new VariableStore();
        settings.initEnvVariables();

        // initialize core modules
        initModules();
        for (Lifecycle module : modules) {
            module.onAppCreated();
        }

        VariableStore.initBaseUrl();

        // Set before the version check, so a reset started by checkVersion runs against fully
        // created modules and settings, clearing the navigation stack before any first screen is
        // chosen.
        initialized = true;

        // immediately after app init, check for minimum version enforcement
        VersionChecker.getInstance().checkVersion();

        // if we have an api key, go right to the first screen
        if (AccountManager.getInstance().getConfig().hasApiKey()) {
            // This returns at once unless setReadyToShow(true) was called before initialize
            // reached this point.
            showCurrentScreen();
        }
    }

    public final void startActivity(Intent intent) {
        if (activity != null) {
            activity.startActivity(intent);
        }
    }

    public final void startActivityForResult(Intent intent, int requestCode) {
        if (activity != null) {
            // Request code 352 marks the activity as resuming and 368 marks its stop as suppressed
            // before the launch. Other codes launch without either mark.
            if (requestCode == 352) {
                activity.markResuming(true);
            } else if (requestCode == 368) {
                activity.markSuppressStop(true);
            }
            activity.startActivityForResult(intent, requestCode);
        }
    }

    public final void attachActivity(JGOMainActivity jgoMainActivity) {
        activity = jgoMainActivity;
        // Modules are built here as well when the activity attaches before they exist, so the loop
        // below never meets a null list.
        resumed = true;
        // start (or resume) application session
        if (modules == null) {
            initModules();
        }
        for (Lifecycle module : modules) {
            module.onActivityCreated();
        }
    }

    public final void runOnUiThread(Runnable r) {
        if (activity != null) {
            activity.runOnUiThread(r);
        }
    }

    public final void postEvent(String eventName) {
        // Events posted before any observer has been added are lost.
        if (eventNotifier != null) {
            eventNotifier.setText(eventName);
        }
    }

    /**
     * Synchronized so that two first-time callers cannot each create a notifier and lose one of
     * the observers.
     */
    public final synchronized void addObserver(Observer observer) {
        if (eventNotifier == null) {
            eventNotifier = new ObservableText();
        }
        eventNotifier.addObserver(observer);
    }

    public final void setPushPending(boolean pending) {
        pushPending = pending;
    }

    public final void setLocationPending(boolean pending) {
        locationPending = pending;
    }

    public final boolean isInitialized() {
        // Reports whether initialize has stored the context. This is not the initialized flag that
        // showCurrentScreen checks.
        return appContext != null;
    }

    public final Context getContext() {
        return appContext;
    }

    public final void setCameraPending(boolean pending) {
        cameraPending = pending;
    }

    public final String getPackageName() {
        return packageName;
    }

    public final void setReadyToShow(boolean ready) {
        readyToShow = ready;
    }

    public final void start() {
        ReportManager.getInstance().logInfoSimple(LogCategory.DEBUG_GENERIC_INFO, "startQuorvel");

        if (modules == null) {
            initModules();
        }

        // start (or resume) application session
        for (Lifecycle module : modules) {
            module.onStart();
        }
        started = true;
    }

    public final void pause() {
        ReportManager.getInstance().logInfoSimple(LogCategory.DEBUG_GENERIC_INFO, "pauseQuorvel");

        if (modules == null) {
            initModules();
        }
        // stop application session
        for (Lifecycle module : modules) {
            module.onPause();
        }
        // The core is marked stopped and the pending prompt flags are cleared only after every
        // module has paused.
        started = false;

        clearPending();
    }

    public final void reset() {
        ReportManager.getInstance().logInfoSimple(LogCategory.DEBUG_GENERIC_INFO, "resetQuorvel");

        if (modules == null) {
            initModules();
        }

        for (Lifecycle module : modules) {
            module.onReset();
        }

        if (activity != null) {
            activity.resetState();
        }

        clearPending();
        // settings is created only by initialize and restart, so reset must not run before one of
        // them has.
        settings.clearAll();
    }

    public final void resume() {
        resumed = true;
        // resume, stop, destroy and trimMemory do not build the module list, so they rely on an
        // earlier call having created it.
        for (Lifecycle module : modules) {
            module.onResume();
        }
    }

    public final void stop() {
        resumed = false;
        for (Lifecycle module : modules) {
            module.onStop();
        }
    }

    public final void destroy() {
        for (Lifecycle module : modules) {
            module.onDestroy();
        }
    }

    public final void trimMemory() {
        for (Lifecycle module : modules) {
            module.onTrimMemory();
        }
    }

    public final void restart() {
        ReportManager.getInstance().logInfoSimple(LogCategory.DEBUG_GENERIC_INFO, "restartApp()");
        // Replaces the settings store and resets the VariableStore statics, then re-runs only
        // StatePersister's onAppCreated, not the other modules'. It needs an attached activity,
        // which is recreated last.
        settings = new VariableStore();
        settings.initEnvVariables();
        VariableStore.resetStatics();
        StatePersister.getInstance().onAppCreated();
        VariableStore.initBaseUrl();
        activity.recreate();
    }

    public final boolean isResumed() {
        return resumed;
    }

    public final JGOMainActivity getActivity() {
        return activity;
    }

    public final boolean isCameraPending() {
        return cameraPending;
    }

    public final boolean hasPendingPrompt() {
        // Any one pending push, location or camera prompt, or a running view transition, counts as
        // a pending prompt.
        if (pushPending | locationPending | cameraPending | com.calreren.sdk.ui.animation.ViewTransitioner.animating)
            return true;
        return false;
    }

    public final void clearPending() {
        pushPending = false;
        cameraPending = false;
        locationPending = false;
    }

    public final void showCurrentScreen() {
        if (initialized && readyToShow) {
            // has the screen been navigated to externally via content-id?
            if (!activity.checkContentIdNavigation()) {
                // Entries whose scene is missing from settings are popped from the top until a
                // valid one is found. The bottom entry is never popped, so null means the stack is
                // empty or even its bottom entry has no scene.
                CompositeKey peek = NavigationStack.getInstance().peekValidEntry();
                if (peek != null) {
                    ReportManager.getInstance().setScene(peek);
                    // if we are currently on the requested screen, do a normal sync
                    SceneState scene = activity.getCurrentScene();
                    // A match requires both the scene id and its content key to equal the stack
                    // entry's parts.
                    boolean matchesCurrent = scene != null &&
                            peek.matches(CompositeKey.of(scene.getId(), scene.getContentKey()));
                    if (matchesCurrent) {
                        // The scene is already showing, so it is synced in place instead of
                        // navigated to, unless a push stored another scene to open.
                        if (!activity.navigateToPushScene())
                            SyncSequencer.getInstance().sync(scene);
                    } else {
                        // otherwise fake the nav click
                        ActionQueue queue = ActionQueue.getInstance();
                        // Navigation is simulated by submitting and running a NavigateAction aimed
                        // at the entry's id and content key.
                        queue.submitAndRun(NavigateAction.create(
                                1,
                                1,
                                null,
                                CompositeKey.of(peek.getFirst(), peek.getSecond()),
                                0,
                                null));
                    }
                } else {
                    // no valid entry on the stack, start up from scratch
                    activity.showMessageOnUi((String) null);
                    // The activity's message is set to null, then startup begins through
                    // StartupManager with 0.
                    StartupManager.getInstance().start(0);
                }
            }
        }
    }
}
