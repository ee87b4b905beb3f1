/*
 * One loader serves one scene fetch. startLoad or startFromCommand records the waiting action,
 * scene id and method, then sends the request under the loader's own tag. The reply arrives off
 * the main thread in onResponse or onError, which store what they can and post a
 * SceneLoadStepTask. complete therefore always runs on the main thread, and it decides what
 * follows by method and by whether the requested template is now stored. The cancelled flag is
 * checked at each of these three points, so a cancel between them stops the chain.
 */
package com.calreren.sdk.fence;

import android.os.Handler;
import android.os.Looper;

import com.android.volley.VolleyError;
import com.calreren.sdk.action.Action;
import com.calreren.sdk.action.NavigateAction;
import com.calreren.sdk.action.ReplaceReplicatorAction;
import com.calreren.sdk.action.TrayAction;
import com.calreren.sdk.expression.ExpressionValues;
import com.calreren.sdk.infra.ActionHandler;
import com.calreren.sdk.infra.ActionQueue;
import com.calreren.sdk.infra.CalrerenCore;
import com.calreren.sdk.media.StringUtils;
import com.calreren.sdk.reporting.LogCategory;
import com.calreren.sdk.reporting.ReportManager;
import com.calreren.sdk.scene.SceneTemplate;
import com.calreren.sdk.scene.VariableStore;
import com.calreren.sdk.style.CompositeKey;
import com.calreren.sdk.ui.activity.JGOMainActivity;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Fetches one scene template (with the templates the server sends along, e.g. its includes) from
 * the scene endpoint, stores them in the settings and queues the scene's images. Method 0 (user
 * navigation or tray) and 1 (reload) then run the waiting action again, which now finds its
 * template; method 2 (background prefetch) moves the SyncSequencer on. A cancelled loader ignores
 * late replies.
 */
public class SceneLoader implements ResponseListener {
    private static final String TAG = SceneLoader.class.getSimpleName();
    /**
     * A shared counter for the per-loader tags, guarded by the class lock in the constructor.
     */
    private static int sequence = 0;

    private final String tag;
    private Action action;
    private String sceneId;
    private int method;
    private boolean cancelled = false;

    public SceneLoader() {
        synchronized (SceneLoader.class) {
            // each loader cancels only its own request
            tag = TAG + "-" + (++sequence);
        }
    }

    /**
     * Takes the scene and content ids from whichever waiting action type is given. A replicator
     * replacement has no content id, and any other action, or null, gives no destination.
     */
    private static CompositeKey destinationOf(Action action) {
        if (action instanceof NavigateAction) {
            return ((NavigateAction) action).getDestination();
        } else if (action instanceof TrayAction) {
            return CompositeKey.of(((TrayAction) action).getTId(), ((TrayAction) action).getCId());
        } else if (action instanceof ReplaceReplicatorAction) {
            return CompositeKey.of(((ReplaceReplicatorAction) action).getTemplateId(), null);
        }
        return null;
    }

    public final void startFromCommand(Action action, int method) {
        CompositeKey destination = destinationOf(action);
        // A null action, or one of another type, leads to a null scene id, which startLoad reports
        // as a failed load.
        startLoad(action, destination != null ? destination.getFirst() : null, method);
    }

    /**
     * @param action   the action waiting for the scene, run again once it is stored (may be null)
     * @param sceneId  id of the scene template to fetch
     * @param method   0 navigation, 1 reload, 2 prefetch for the SyncSequencer
     */
    public final void startLoad(Action action, String sceneId, int method) {
        this.action = action;
        this.sceneId = sceneId;
        this.method = method;
        // With no scene id the request is skipped, but complete still runs with false, so the
        // normal failure path finishes or skips the step.
        if (!StringUtils.isNotEmpty(sceneId)) {
            post(false);
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("id", sceneId);
        CompositeKey destination = destinationOf(action);
        // Templates need only the id, and the content id is added when the action carries one. For
        // example, a navigation to ("a", "b") sends id=a and content_id=b.
        if (destination != null && StringUtils.isNotEmpty(destination.getSecond())) {
            params.put("content_id", destination.getSecond());
        }
        // The scene id rides along as the token, and the tag lets cancel drop exactly this
        // request.
        ApiClient.getInstance().requestWith(this, sceneId, tag, VariableStore.apiUrl("scene"), null, params);
    }

    /**
     * Preview: the template comes with the preview answer instead of from the scene endpoint.
     */
    public final void startScene(NavigateAction action, JSONObject data, String id) {
        // Uses the same method as a user navigation, so complete either runs the action again or
        // shows the failure message.
        this.action = action;
        this.sceneId = id;
        this.method = 0;
        post(storeScenes(data));
    }

    public final void cancel() {
        cancelled = true;
        ApiClient.getInstance().cancelTag(tag);
    }

    /**
     * Accepts either one scene object (with "root_box") or {"scenes": [scene, ...]}; each template
     * is stored under its "id", a single scene without one under the requested id.
     */
    private boolean storeScenes(JSONObject data) {
        if (data == null) return false;
        VariableStore settings = CalrerenCore.getInstance().settings;
        JSONArray list = ExpressionValues.getList(data, "scenes");
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                JSONObject json = ExpressionValues.getMapAt(list, i);
                if (json != null) {
                    SceneTemplate template = SceneTemplate.createSceneTemplate(json, null);
                    // Templates in a list without an id are dropped, because there is no key to
                    // store them under.
                    if (StringUtils.isNotEmpty(template.getId())) {
                        settings.putScene(template.getId(), template);
                    }
                }
            }
        } else if (ExpressionValues.getMap(data, "root_box") != null) {
            SceneTemplate template = SceneTemplate.createSceneTemplate(data, sceneId);
            // The requested id wins over the template's own, so the lookup by sceneId below finds
            // it.
            settings.putScene(StringUtils.isNotEmpty(sceneId) ? sceneId : template.getId(), template);
        }
        // Success means the requested template is now stored, not merely that something was
        // parsed. A reply holding only other scenes counts as a failure.
        return StringUtils.isNotEmpty(sceneId) && settings.getScene(sceneId) != null;
    }

    @Override
    public final void onResponse(JSONObject response, Object token) {
        if (cancelled) return;
        // A reply without "success": true is treated like an error, though nothing is logged.
        boolean success = response != null && ExpressionValues.getBoolean(response, "success", false);
        post(success && storeScenes(ExpressionValues.getDataMap(response)));
    }

    @Override
    public final void onError(VolleyError error, Object token) {
        if (cancelled) return;
        StringBuilder message = new StringBuilder();
        message.append("scene load failed (").append(sceneId).append(")");
        if (error != null && error.networkResponse != null) {
            message.append(", statusCode= ").append(error.networkResponse.statusCode);
        }
        ReportManager.getInstance().logError(LogCategory.DEBUG_GENERIC_ERROR, message.toString());
        post(false);
    }

    private void post(boolean loaded) {
        // Always posts, even when already on the main thread, so complete runs after the current
        // work.
        new Handler(Looper.getMainLooper()).post(new SceneLoadStepTask(this, loaded));
    }

    /**
     * Runs on the main thread once the reply is handled.
     */
    final void complete(boolean loaded) {
        // A cancel that came after the post but before this ran still stops the follow-up.
        if (cancelled) return;
        // the request is over; this only drops the tag from ApiClient's pending list
        ApiClient.getInstance().cancelTag(tag);
        if (loaded) {
            ImageQueue.getInstance().loadImagesFor(sceneId);
        }
        // Prefetch steps never touch the action or the screen. They only move the sequence on,
        // advancing on success and skipping the step on failure.
        if (method == 2) {
            if (loaded) {
                SyncSequencer.getInstance().advance(false);
            } else {
                SyncSequencer.getInstance().skipAction();
            }
        } else if (loaded) {
            // the action finds its template now and carries on
            ActionHandler.handleAction(action);
        } else {
            JGOMainActivity activity = CalrerenCore.getInstance().getActivity();
            if (activity != null) {
                activity.clearPendingNavigate();
                // Only a user navigation shows the message; a failed reload just drops the pending
                // navigation and finishes the action.
                if (method == 0) {
                    activity.handleFailedNavigation("The screen could not be loaded. Please try again.", null);
                }
            }
            // Finishes the waiting action so the queue does not stay blocked on it.
            ActionQueue.finishAction(action);
        }
    }
}
