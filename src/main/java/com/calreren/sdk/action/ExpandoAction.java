/*
 * Parses its target and orientation once in fromArgs, and the getters expose them to code outside
 * the action. execute does no work of its own: a done action is finished straight away, and any
 * other is handed to JGOMainActivity.handleScenePush. That leaves finishing to the receiving side.
 * reset and copy keep the target value holder in step with the action's lifecycle.
 */
package com.calreren.sdk.action;

import com.calreren.sdk.expression.ExpressionValues;
import com.calreren.sdk.infra.ActionQueue;
import com.calreren.sdk.media.Helpers;
import com.calreren.sdk.media.StringUtils;
import com.calreren.sdk.scene.Component;
import com.calreren.sdk.style.PropertyValue;
import com.calreren.sdk.ui.activity.JGOMainActivity;

import org.json.simple.JSONArray;

/**
 * Toggles a target component open or closed by animating its top or bottom gutter; the animation
 * finishes the action when it ends.
 */
public final class ExpandoAction extends Action
{
    public static final int ORIENTATION_BOTTOM = 0;
    public static final int ORIENTATION_TOP = 1;

    private PropertyValue target;
    /**
     * Stays at bottom unless fromArgs sees "top".
     */
    private int orientation = ExpandoAction.ORIENTATION_BOTTOM;

    /**
     * Argument 1 is the target, argument 2 the orientation name: "top", or anything else for the
     * bottom.
     */
    public static ExpandoAction fromArgs(Component scene, JSONArray args) {
        ExpandoAction action = new ExpandoAction();
        action.type = ActionTypeIds.EXPANDO;
        action.setScene(scene);
        String targetStr = (args.size() > 1) ? ExpressionValues.getStringAt(args, 1) : null;
        // The target text goes through stripCaretPrefix; with no argument 1 the expression is
        // "this".
        action.target = PropertyValue.ofExpression(scene, 1,
            (targetStr != null) ? StringUtils.stripCaretPrefix(targetStr) : "this", 0);
        String orientationStr = (args.size() > 2) ? ExpressionValues.getStringAt(args, 2) : null;
        // Matched through textEquals with false as its third argument; a null or any other text
        // keeps the bottom orientation.
        if (Helpers.textEquals("top", orientationStr, false)) {
            action.orientation = ExpandoAction.ORIENTATION_TOP;
        }
        return action;
    }

    @Override
    public final void execute() {
        if (done) {
            ActionQueue.finishAction(this);
        } else {
            JGOMainActivity.handleScenePush(this);
        }
    }

    @Override
    public final boolean isSameAs(Action other) {
        // The int orientation is compared before the target values and the base fields.
        return (other instanceof ExpandoAction)
            && (orientation == ((ExpandoAction)other).orientation)
            && Helpers.objectEquals(target, ((ExpandoAction)other).target)
            && super.isSameAs(other);
    }

    @Override
    public final void reset() {
        if (!done) {
            if (target != null) {
                target.clear();
                target = null;
            }
            super.reset();
        }
    }

    @Override
    public final String describe() {
        // Reads the target's value, with an empty suffix when there is no target.
        return "EXPANDO>" + ((target != null) ? target.getValueLazily() : "");
    }

    @Override
    public final Action copy() {
        ExpandoAction action = new ExpandoAction();
        copyInto(this, action);
        // Orientation and target are subclass fields, so they are set here after copyInto.
        action.orientation = orientation;
        action.target = PropertyValue.copyOf(target);
        return action;
    }

    public final PropertyValue getTarget() {
        return target;
    }

    public final int getOrientation() {
        return orientation;
    }
}
