/*
 * A single shared manager sends the startup request and applies the answer to AppSettings and the
 * env variables off the main thread. It then posts a StartupStepTask so complete runs on the main
 * thread. The paused and responded flags coordinate pause and resume with the request in flight.
 * pause cancels by the shared tag, and resume sends again only when neither onResponse nor onError
 * has run since start. Cold start (method 0) navigates to the stored start scene even after a
 * failure, while method 2 only reports to the SyncSequencer.
 */
package com.calreren.sdk.fence;

import android.os.Handler;
import android.os.Looper;

import com.android.volley.VolleyError;
import com.calreren.sdk.action.NavigateAction;
import com.calreren.sdk.expression.ExpressionValues;
import com.calreren.sdk.infra.ActionQueue;
import com.calreren.sdk.infra.CalrerenCore;
import com.calreren.sdk.media.StringUtils;
import com.calreren.sdk.persistence.AppSettings;
import com.calreren.sdk.reporting.LogCategory;
import com.calreren.sdk.reporting.ReportManager;
import com.calreren.sdk.scene.VariableStore;
import com.calreren.sdk.style.CompositeKey;
import com.calreren.sdk.ui.activity.JGOMainActivity;

import org.json.simple.JSONObject;

/**
 * Fetches the app's start-up configuration (app id, start and home scenes, long-poll timing, ...)
 * and stores it in AppSettings. Method 0 is the cold start: it then navigates to the start scene.
 * Method 2 is the "startup" step of the SyncSequencer, which it moves on when done. A paused
 * manager drops its request and any late reply; resume sends it again if no reply came yet.
 */
public class StartupManager implements ResponseListener {
    private static final String TAG = StartupManager.class.getSimpleName();
    private static StartupManager instance = null;

    /**
     * Set by start and read in complete to choose between cold start and sequencer step.
     */
    private int method = 0;
    private boolean paused = false;
    /**
     * True once onResponse or onError has run for the current start; resume uses it to avoid a
     * second request.
     */
    private boolean responded = false;

    private StartupManager() {
    }

    public static StartupManager getInstance() {
        if (instance == null) {
            synchronized (StartupManager.class) {
                instance = new StartupManager();
            }
        }
        return instance;
    }

    /**
     * Resets both flags, so a new start also undoes an earlier pause and forgets the previous
     * answer.
     */
    public final void start(int method) {
        this.method = method;
        paused = false;
        responded = false;
        send();
    }

    private void send() {
        ReportManager.getInstance().logInfoSimple(LogCategory.DEBUG_STARTUP, "startup request, method " + method);
        // The constant TAG is shared by every request this manager sends, so pause cancels
        // whichever one is in flight.
        ApiClient.getInstance().request(this, null, TAG, 1, VariableStore.apiUrl("startup"));
    }

    public final void pause() {
        paused = true;
        ApiClient.getInstance().cancelTag(TAG);
    }

    public final void resume() {
        // A resume without an earlier pause does nothing, so it cannot send a duplicate request.
        if (!paused) return;
        paused = false;
        // An answer received before the pause is kept; only a missing answer is requested again.
        if (!responded) send();
    }

    public final boolean isPaused() {
        return paused;
    }

    public final boolean hasResponded() {
        return responded;
    }

    /**
     * Only keys present in the answer change a setting; start and home ids also update their env
     * variables when they differ from the stored ones.
     */
    private static void apply(JSONObject data) {
        AppSettings appSettings = AppSettings.getInstance();
        VariableStore settings = CalrerenCore.getInstance().settings;

        // Empty values count as absent, so an empty string in the answer never overwrites a stored
        // setting.
        String appId = ExpressionValues.getStringOrNull(data, "app_id");
        if (StringUtils.isNotEmpty(appId)) {
            appSettings.setAppId(appId);
        }

        String startTemplateId = ExpressionValues.getStringOrNull(data, "start_template_id");
        String startContentId = ExpressionValues.getStringOrNull(data, "start_content_id");
        // Start ids are written only when the template id is present and the pair differs from the
        // stored one. The content id may be null and is stored as given, so a new template with no
        // content id clears the old content id.
        if (StringUtils.isNotEmpty(startTemplateId) && appSettings.startIdsChanged(startTemplateId, startContentId)) {
            appSettings.setStartTemplateId(startTemplateId);
            appSettings.setStartContentId(startContentId);
            settings.setEnvValue("startSceneId", startTemplateId);
            settings.setEnvValue("startContentId", startContentId);
        }

        String homeTemplateId = ExpressionValues.getStringOrNull(data, "home_template_id");
        String homeContentId = ExpressionValues.getStringOrNull(data, "home_content_id");
        // Home ids follow the same rule as the start ids.
        if (StringUtils.isNotEmpty(homeTemplateId) && appSettings.homeIdsChanged(homeTemplateId, homeContentId)) {
            appSettings.setHomeTemplateId(homeTemplateId);
            appSettings.setHomeContentId(homeContentId);
            settings.setEnvValue("homeSceneId", homeTemplateId);
            settings.setEnvValue("homeContentId", homeContentId);
        }

        // seconds, as AppSettings keeps them
        double delay = ExpressionValues.getDoubleOrNaN(data, "longpoll_delay");
        double threshold = ExpressionValues.getDoubleOrNaN(data, "longpoll_threshold");
        // Either timing value alone is enough, and the missing one keeps its stored value. For
        // example, an answer with only longpoll_delay 30 sets the delay to 30 and leaves the
        // threshold as it was.
        if (!Double.isNaN(delay) || !Double.isNaN(threshold)) {
            appSettings.setLongpollTiming(
                    Double.isNaN(delay) ? appSettings.getLongpollDelay() : (float) delay,
                    Double.isNaN(threshold) ? appSettings.getLongpollThreshold() : (float) threshold);
        }

        String minimumVersion = ExpressionValues.getStringOrNull(data, "force_upgrade_minimum_version");
        if (StringUtils.isNotEmpty(minimumVersion)) {
            appSettings.setForceUpgradeMinVersion(minimumVersion);
        }

        String patronId = ExpressionValues.getStringOrNull(data, "patron_id");
        if (StringUtils.isNotEmpty(patronId)) {
            appSettings.setPatronId(patronId);
        }

        String gaPropertyId = ExpressionValues.getStringOrNull(data, "ga_property_id");
        if (StringUtils.isNotEmpty(gaPropertyId)) {
            appSettings.setGaPropertyId(gaPropertyId);
        }

        // A single save after all the setters, whether or not anything changed.
        appSettings.saveSettings();
    }

    @Override
    public final void onResponse(JSONObject response, Object token) {
        // A reply that slips in after pause is dropped and leaves responded false, so resume asks
        // again.
        if (paused) return;
        responded = true;
        JSONObject data = null;
        // A reply without "success": true, or with no data map, applies nothing and counts as a
        // failure.
        if (response != null && ExpressionValues.getBoolean(response, "success", false)) {
            data = ExpressionValues.getDataMap(response);
        }
        if (data != null) {
            apply(data);
        }
        post(data != null);
    }

    @Override
    public final void onError(VolleyError error, Object token) {
        if (paused) return;
        responded = true;
        StringBuilder message = new StringBuilder();
        message.append("startup failed");
        if (error != null && error.networkResponse != null) {
            message.append(", statusCode= ").append(error.networkResponse.statusCode);
        }
        ReportManager.getInstance().logError(LogCategory.DEBUG_STARTUP, message.toString());
        post(false);
    }

    private void post(boolean success) {
        new Handler(Looper.getMainLooper()).post(new StartupStepTask(this, success));
    }

    /**
     * Runs on the main thread once the answer is handled.
     */
    final void complete(boolean success) {
        if (paused) return;
        // A sequencer step never navigates; on failure it skips the step and leaves the startup
        // unmarked.
        if (method == 2) {
            if (success) {
                SyncSequencer.getInstance().markStartupDone();
                SyncSequencer.getInstance().advance(false);
            } else {
                SyncSequencer.getInstance().skipAction();
            }
            return;
        }

        AppSettings appSettings = AppSettings.getInstance();
        // Read after apply, so this is the start scene from a successful answer, otherwise the one
        // stored earlier.
        String startTemplateId = appSettings.getStartTemplateId();
        if (success) {
            SyncSequencer.getInstance().markStartupDone();
        }
        // a failed answer still starts from the last stored start scene, if there is one
        if (StringUtils.isNotEmpty(startTemplateId)) {
            // Submits a navigation to the stored start scene together with its stored content id.
            NavigateAction action = NavigateAction.create(1, 1, null,
                    CompositeKey.of(startTemplateId, appSettings.getStartContentId()), 0, null);
            ActionQueue queue = ActionQueue.getInstance();
            queue.resetActionTime();
            queue.submit(action);
        } else {
            // With no start scene known at all there is nowhere to go, so any pending navigation
            // is dropped and the failure message is shown.
            JGOMainActivity activity = CalrerenCore.getInstance().getActivity();
            if (activity != null) {
                activity.clearPendingNavigate();
                activity.handleFailedNavigation("The app could not be started. Please check your connection and try again.", null);
            }
        }
    }
}
