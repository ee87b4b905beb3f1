/*
 * Parses an animation request, holds its parameters as PropertyValues, and hands it to the main
 * activity. fromArgs reads positions 1 through 7 of the array as target, property name, to, from,
 * duration in ms, easing name and auto-reverse, falling back to defaults when an entry is missing.
 * execute reports the action finished to ActionQueue if it is done; otherwise it passes the action
 * to the activity's routeAction. The getters evaluate the lazy values on each call and translate
 * the property into the code the animation side expects.
 */
package com.calreren.sdk.action;

import com.calreren.sdk.expression.ExpressionValues;
import com.calreren.sdk.infra.ActionQueue;
import com.calreren.sdk.infra.CalrerenCore;
import com.calreren.sdk.media.CommonUtils;
import com.calreren.sdk.media.Helpers;
import com.calreren.sdk.media.StringUtils;
import com.calreren.sdk.scene.Component;
import com.calreren.sdk.style.PropertyValue;
import com.calreren.sdk.ui.activity.JGOMainActivity;

import org.json.simple.JSONArray;

public final class AnimateAction extends Action
{
    /**
     * Leaves every field null or 0; only copy uses this constructor, and it fills the fields
     * afterwards.
     */
    private AnimateAction() {}

    // ----------------------------------

    public static final int PROP_LEFT = 0;
    /**
     * The PROP_* values are indexes into the table in getProperty, so they must stay within 0 to
     * 4; ERROR is 3 and OPACITY is 4.
     */
    public static final int PROP_TOP = 1;
    public static final int PROP_WIDTH = 2;
    public static final int PROP_OPACITY = 4;
    public static final int PROP_ERROR = 3;

    /**
     * fromArgs matches no text to EASE_INOUT; it is the fallback whenever the easing text is
     * missing or unrecognised.
     */
    public static final int EASING_LINEAR = 0;
    public static final int EASING_EASE_IN = 1;
    public static final int EASING_EASE_OUT = 2;
    public static final int EASING_EASE_INOUT = 3;

    private PropertyValue target;
    private int property;
    private PropertyValue to;
    private PropertyValue from;
    private PropertyValue durationMs;
    private int easing;
    private boolean autoReverse;

    // ----------------------------------

    private AnimateAction(Component scene) {
        // These defaults apply only to an action made through this constructor; fromArgs replaces
        // all of these fields, using null for a missing target.
        target = PropertyValue.ofExpression(scene, 1, "this", 0);
        property = AnimateAction.PROP_ERROR;
        to     = PropertyValue.ofValue(scene, 3, 0d, 107);
        from   = PropertyValue.ofValue(scene, 3, -1d, 108);
        durationMs = PropertyValue.ofValue(scene, 3, 500d, 109);
        easing = AnimateAction.EASING_EASE_INOUT;
        autoReverse = false;
    }

    /**
     * args must be non-null because size is called on it; Action.create has already rejected null.
     * Example: ["animate", t, "width"] gives PROP_WIDTH, to 0.0, from -1.0, a 500 ms duration,
     * EASE_INOUT and no auto-reverse.
     */
    public static AnimateAction fromArgs(Component scene, JSONArray args) {
        AnimateAction action = new AnimateAction(scene);

        action.type = ActionTypeIds.ANIMATE;
        action.setScene(scene);
            String targetStr = (args.size() > 1) ? ExpressionValues.getStringAt(args, 1) : null;
            action.target = PropertyValue.ofExpression(scene, 1,
                (targetStr != null) ? StringUtils.stripCaretPrefix(targetStr) : null, 0);
            String propertyStr = (args.size() > 2) ? ExpressionValues.getStringAt(args, 2) : null;
            // Any property text other than the four names leaves PROP_ERROR, which getProperty
            // turns into -1.
            action.property = AnimateAction.PROP_ERROR;
            if (StringUtils.isNotEmpty(propertyStr)) {
                if (Helpers.textEquals("left", propertyStr, true)) { action.property = AnimateAction.PROP_LEFT; } else
                if (Helpers.textEquals("top", propertyStr, true)) { action.property = AnimateAction.PROP_TOP; } else
                if (Helpers.textEquals("width", propertyStr, true)) { action.property = AnimateAction.PROP_WIDTH; } else
                if (Helpers.textEquals("opacity", propertyStr, true)) { action.property = AnimateAction.PROP_OPACITY; }
            }
            action.to   = PropertyValue.ofCoerced(scene, 3,
                    (args.size() > 3) ? ExpressionValues.getStringAt(args, 3) : null,
                    Double.valueOf(0.0),
                    107);
            action.from = PropertyValue.ofCoerced(scene, 3,
                    (args.size() > 4) ? ExpressionValues.getStringAt(args, 4) : null,
                    Double.valueOf(-1.0),
                    108);
            // The fallback here matches the constructor's 500, so a missing duration argument
            // gives 500 ms.
            action.durationMs = PropertyValue.ofCoerced(scene, 3,
                    (args.size() > 5) ? ExpressionValues.getStringAt(args, 5) : null,
                    Double.valueOf(500.0),
                    109);
            String easingStr = (args.size() > 6) ? ExpressionValues.getStringAt(args, 6) : null;
            action.easing = AnimateAction.EASING_EASE_INOUT;
            if (StringUtils.isNotEmpty(easingStr)) {
                if (Helpers.textEquals("linear", easingStr, true)) { action.easing = AnimateAction.EASING_LINEAR; } else
                if (Helpers.textEquals("easeInQuad", easingStr, true)) { action.easing = AnimateAction.EASING_EASE_IN; } else
                if (Helpers.textEquals("easeOutQuad", easingStr, true)) { action.easing = AnimateAction.EASING_EASE_OUT; }
            }
            // True only when index 7 exists and parses as true; otherwise the default is false.
            action.autoReverse = (args.size() > 7) && StringUtils.parseBooleanOrDefault(ExpressionValues.getStringAt(args, 7), false);
        return action;
    }

    // ----------------------------------

    @Override
    public final void execute() {
        // A done action is only reported finished to ActionQueue and is not routed again.
        if (done) {
            ActionQueue.getInstance().finishAction(this);
        }
        else
        {
            JGOMainActivity activity = CalrerenCore.getInstance().getActivity();
            activity.routeAction(this);
        }
    }

    // ----------------------------------

    @Override
    public final boolean isSameAs(Action other) {
        // Every animation parameter must match, followed by the base check on type, subtype and
        // scene.
        return (other != null) && (other instanceof AnimateAction)
            && (property == ((AnimateAction)other).property)
            && (easing == ((AnimateAction)other).easing)
            && (autoReverse == ((AnimateAction)other).autoReverse)
            && (Helpers.objectEquals(from, ((AnimateAction)other).from))
            && (Helpers.objectEquals(to, ((AnimateAction)other).to))
            && (Helpers.objectEquals(durationMs, ((AnimateAction)other).durationMs))
            && (Helpers.objectEquals(target, ((AnimateAction)other).target))
            && (super.isSameAs((AnimateAction)other));
    }

    @Override
    public final void reset() {
        // Each PropertyValue is cleared before it is dropped. The whole block runs only while the
        // action is not done, because super.reset sets done.
        if (!done) {
            if (target != null) {
                target.clear();
                target = null;
            }
            if (from != null) {
                from.clear();
                from = null;
            }
            if (to != null) {
                to.clear();
                to = null;
            }
            if (durationMs != null) {
                durationMs.clear();
                durationMs = null;
            }
            super.reset();
        }
    }

    @Override
    public final String describe() {
        return new StringBuilder()
            .append("ANIMATE>").append((target != null) ? target.getValueLazily() : "")
            .toString();
    }

    @Override
    public final Action copy() {
        // copyInto copies the base fields, and each PropertyValue goes through copyOf so the copy
        // does not share them with the original.
        AnimateAction action = new AnimateAction();
        copyInto(this, action);

        action.property = property;
        action.easing = easing;
        action.autoReverse = autoReverse;

        action.target = PropertyValue.copyOf(target);
        action.to     = PropertyValue.copyOf(to);
        action.from   = PropertyValue.copyOf(from);
        action.durationMs = PropertyValue.copyOf(durationMs);
        return action;
    }

    // ----------------------------------

    public final PropertyValue getTarget() {
        return target;
    }

    /**
     * The property as the code Component.prepareAnimation and ViewTransitioner.applyProperty take:
     * 5 moves the box across, 6 moves it down, 7 sets its width, 4 is opacity, -1 (PROP_ERROR) none.
     */
    public final int getProperty() {
        // Indexed by property: for example, PROP_WIDTH (2) gives 7 and PROP_ERROR (3) gives -1.
        return new int[] {5, 6, 7, -1, 4}[property];
    }

    public final double getTo() {
        // Returns 0.0 once reset has nulled the field; otherwise the value is evaluated anew on
        // each call.
        return (to != null) ? CommonUtils.toDouble(to.getValueLazily()) : 0.0;
    }

    public final double getFrom() {
        return (from != null) ? CommonUtils.toDouble(from.getValueLazily()) : 0.0;
    }

    public final double getDurationSeconds() {
        // Converts milliseconds to seconds, so the default 500 gives 0.5.
        return (durationMs != null) ? (CommonUtils.toDouble(durationMs.getValueLazily()) / 1000.0) : 0.0;
    }

    public final boolean isAutoReverse() {
        return autoReverse;
    }

    @Override
    public String toString() {
        String ret = super.toString();
        return ret;
    }
}
