package com.calreren.sdk.action;

import com.calreren.sdk.infra.ActionHandler;
import com.calreren.sdk.infra.ActionQueue;
import com.calreren.sdk.infra.CalrerenCore;
import com.calreren.sdk.media.Helpers;
import com.calreren.sdk.media.StringUtils;
import com.calreren.sdk.scene.Component;
import com.calreren.sdk.scene.ReplicationBox;
import com.calreren.sdk.scene.SceneTemplate;
import com.calreren.sdk.ui.activity.JGOMainActivity;

/**
 * Action type 4 that replaces the content of a ReplicationBox, optionally using a named scene
 * template. Without a concrete template id it goes straight to JGOMainActivity.startSceneTask.
 * Otherwise the template must exist and be fresh first. A missing template goes to
 * ActionHandler.startTask with mode 0 and a stale one with mode 1. Both direct paths first need an
 * activity, a current scene and a replicator, or the action simply finishes.
 */
public class ReplaceReplicatorAction extends Action {
    private static final String tag = ReplaceReplicatorAction.class.getSimpleName();

    private ReplicationBox replicator;
    private String templateId;

    /**
     * The single-argument form leaves templateId null.
     */
    public static ReplaceReplicatorAction create(ReplicationBox replicator) {
        ReplaceReplicatorAction action = new ReplaceReplicatorAction();
        // The replicator doubles as the owning scene, so it must be a Component or null; any other
        // type fails the cast with a ClassCastException.
        action.setScene((Component) replicator);
        action.type = 4;

        action.replicator = replicator;
        action.templateId = null;
        return action;
    }

    public static ReplaceReplicatorAction create(ReplicationBox replicator, String templateId) {
        ReplaceReplicatorAction action = new ReplaceReplicatorAction();
        action.setScene((Component) replicator);
        action.type = 4;

        action.replicator = replicator;
        action.templateId = templateId;
        return action;
    }

    @Override
    public final void execute() {
        if (done) {
            ActionQueue.getInstance().finishAction(this);
            return;
        }

        // Without a concrete template id, hand over to the activity directly
        if (!StringUtils.isNotMinusOne(templateId) || StringUtils.isDimensionValue(templateId, 0)) {

            JGOMainActivity mainActivity = CalrerenCore.getInstance().getActivity();
            // The action needs an activity with a current scene and a replicator, or it finishes
            // without work.
            if (mainActivity == null || mainActivity.getCurrentScene() == null || replicator == null) {
                ActionQueue.getInstance().finishAction(this);
                return;
            }

            JGOMainActivity.startSceneTask(this);
            return;
        }

        // Existence is checked before staleness, so a missing template is never tested for
        // staleness.
        if (CalrerenCore.getInstance().settings.getScene(templateId) == null) {
            ActionHandler.getInstance().startTask(this, 0);
            return;
        }
        SceneTemplate template = CalrerenCore.getInstance().settings.getScene(templateId);
        // A stale template goes to the handler with mode 1, unlike the mode 0 used for a missing
        // one.
        if (template.isStale()) {
            ActionHandler.getInstance().startTask(this, 1);
            return;
        }

        // The same guard as the direct path runs before the scene task starts.
        JGOMainActivity mainActivity = CalrerenCore.getInstance().getActivity();
        if (mainActivity == null || mainActivity.getCurrentScene() == null || replicator == null) {
            ActionQueue.getInstance().finishAction(this);
            return;
        }

        JGOMainActivity.startSceneTask(this);
    }

    //region -- Fundamentals

    @Override
    public final boolean isSameAs(Action action) {
        if (action != null && action instanceof ReplaceReplicatorAction) {
            ReplaceReplicatorAction other = (ReplaceReplicatorAction) action;
            // Equality compares the replicator and the template id, then the base fields.
            boolean same = Helpers.objectEquals(replicator, other.replicator) &&
                    Helpers.textEquals(templateId, other.templateId, true);
            if (same && super.isSameAs(other)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final void reset() {
        // Only the replicator is dropped, and templateId is kept. Unlike the other actions shown,
        // this reset runs even when the action is done.
        replicator = null;
        super.reset();
    }

    @Override
    public final String describe() {
        // Example: no template and a replicator named "list" give "REPLACE_REPLICATOR>tId=
        // null,mRepBox= list".
        return "REPLACE_REPLICATOR>" +
                "tId= " + (templateId != null ? templateId : "null") +
                ",mRepBox= " + (replicator != null ? replicator.getName() : "null");
    }

    @Override
    public final Action copy() {
        ReplaceReplicatorAction copy = new ReplaceReplicatorAction();
        Action.copyInto(this, copy);
        // The replicator and template id are shared with the copy by reference.
        copy.replicator = replicator;
        copy.templateId = templateId;
        return copy;
    }

    @Override
    public String toString() {
        return super.toString();
    }

    //endregion

    //region -- Getters

    public final ReplicationBox getReplicator() {
        return replicator;
    }

    public final String getTemplateId() {
        return templateId;
    }
    //endregion

}
// /ReplaceReplicatorAction
