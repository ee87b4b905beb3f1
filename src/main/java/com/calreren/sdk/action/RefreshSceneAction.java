package com.calreren.sdk.action;

import com.calreren.sdk.expression.ExpressionValues;
import com.calreren.sdk.infra.ActionQueue;
import com.calreren.sdk.infra.CalrerenCore;
import com.calreren.sdk.media.CommonUtils;
import com.calreren.sdk.media.Helpers;
import com.calreren.sdk.scene.Component;
import com.calreren.sdk.scene.SceneTemplate;
import com.calreren.sdk.style.PropertyValue;

import org.json.simple.JSONArray;

/**
 * Action type 6 that invalidates a cached scene template. It parses scene-id and container-id
 * expressions from script arguments [1] and [2]. execute evaluates the scene id, invalidates the
 * matching SceneTemplate if there is one, and always finishes itself. The container id takes part
 * in equality, description, copy and reset, but not in execute.
 */
public final class RefreshSceneAction extends Action {

    private PropertyValue sceneIdExpr;
    private PropertyValue containerIdExpr;

    public static RefreshSceneAction create(Component owner, JSONArray args) {
        RefreshSceneAction refreshAction = new RefreshSceneAction();
        refreshAction.type = 6;
        refreshAction.setScene(owner);

        // arg[1] is the scene id, arg[2] the container id
        int numArgs = args.size();
        // Each expression is built only when its argument exists, so either field can stay null
        // after create.
        if (numArgs > 1) {
            String sceneIdExpr = ExpressionValues.getStringAt(args,1);
            refreshAction.sceneIdExpr = PropertyValue.ofCoerced(owner, 6, sceneIdExpr, null, 0);
        }
        if (numArgs > 2) {
            String containerIdExpr = ExpressionValues.getStringAt(args,2);
            refreshAction.containerIdExpr = PropertyValue.ofCoerced(owner, 6, containerIdExpr, null, 0);
        }
        return refreshAction;
    }

    @Override
    public final void execute() {
        // Without a scene-id argument, the lookup uses an empty string instead of null.
        String sceneId = sceneIdExpr != null ? CommonUtils.toStringValue(sceneIdExpr.getValueLazily()) : "";

        SceneTemplate scene = CalrerenCore.getInstance().settings.getScene(sceneId);
        // An id with no template invalidates nothing, but the action is still finished.
        if (scene != null) {
            scene.invalidate();
        }

        ActionQueue.getInstance().finishAction(this);
    }

    //region -- Fundamentals

    @Override
    public final boolean isSameAs(Action action) {
        if ( action != null && action instanceof RefreshSceneAction) {
            RefreshSceneAction other = (RefreshSceneAction) action;
            boolean same = Helpers.objectEquals(sceneIdExpr, other.sceneIdExpr) &&
                    Helpers.objectEquals(containerIdExpr, other.containerIdExpr);
            if (same && super.isSameAs(other)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final void reset() {
        // A done action keeps its expressions. Otherwise both are cleared before the base reset.
        if (done) {
            return;
        }
        if (sceneIdExpr != null) {
            sceneIdExpr.clear();
            sceneIdExpr = null;
        }
        if (containerIdExpr != null) {
            containerIdExpr.clear();
            containerIdExpr = null;
        }
        super.reset();
    }

    @Override
    public final String describe() {
        // Both values are evaluated lazily at description time. Example: scene "home" with no
        // container gives "REFRESH_SCENE>,tId=home".
        return "REFRESH_SCENE>" +
                (sceneIdExpr != null ? ",tId=" + sceneIdExpr.getValueLazily() : "") +
                (containerIdExpr != null ? ",cId=" + containerIdExpr.getValueLazily() : "");
    }

    @Override
    public final Action copy() {
        RefreshSceneAction copy = new RefreshSceneAction();
        Action.copyInto(this, copy);

        // Each expression is duplicated through copy(), and missing ones stay null.
        copy.sceneIdExpr = this.sceneIdExpr != null ? this.sceneIdExpr.copy() : null;
        copy.containerIdExpr = this.containerIdExpr != null ? this.containerIdExpr.copy() : null;
        return copy;
    }

    @Override
    public final String toString() {
        return super.toString();
    }
    //endregion

}
// /RefreshSceneAction
