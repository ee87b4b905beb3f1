/*
 * Action that evaluates an expression to a component and fires that component's handler through
 * the ActionQueue, as if it were pressed, swiped, pulled or shaken, or as if its timer fired. A
 * static list of keys, each built from scene id, content key and component name, is shared by all
 * instances so that a second invoke from the same source is ignored while the first is pending.
 * The list is emptied whenever an invoke finds nothing usable, and by clearPendingKeys.
 */
package com.calreren.sdk.action;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.simple.JSONArray;

import com.calreren.sdk.expression.ExpressionValues;
import com.calreren.sdk.infra.ActionQueue;
import com.calreren.sdk.media.CommonUtils;
import com.calreren.sdk.media.Helpers;
import com.calreren.sdk.media.StringUtils;
import com.calreren.sdk.scene.ActionNode;
import com.calreren.sdk.scene.Component;
import com.calreren.sdk.scene.DelayAction;
import com.calreren.sdk.scene.PressableComponent;
import com.calreren.sdk.scene.SceneState;
import com.calreren.sdk.scene.SwipeComponent;
import com.calreren.sdk.style.PropertyValue;

public class InvokeAction
    extends Action
{
    // this is used to detect duplicate calls
    private static List<String> pendingKeys = new ArrayList<>();

    /**
     * Called by the queue once it has run dry, so a finished chain of invocations no longer
     * blocks the next invoke from the same component.
     */
    public static void clearPendingKeys() { pendingKeys.clear(); }

    static
    {
        InvokeAction.class.getSimpleName();
    }

    private PropertyValue valueExpr;
    private String key;

    public InvokeAction()
    {
        super();
    }

    /**
     * Example key: scene id "home", content key "c1" and component name "btn" give "home.c1.btn";
     * without a scene state both ids become empty, giving "..btn". A null scene leaves key and
     * expression null. Argument 1, with its caret prefix stripped, is the target expression.
     */
    public static InvokeAction create3(Component theScene,
                                       JSONArray theArgs)
    {
        InvokeAction ret = new InvokeAction();
        ret.type = 27;
        if(theScene != null)
        {
            ret.setScene(theScene);
            SceneState sceneState = theScene.getSceneState();
            String sceneId = sceneState != null ? sceneState.getId() : "";
            String contentKey = sceneState != null ? sceneState.getContentKey() : "";
            ret.key = String.format(Locale.US, "%s.%s.%s", sceneId, contentKey, theScene.getName());

            String r = null;
            if(theArgs.size() > 1)
            {
                r = ExpressionValues.getStringAt(theArgs, 1);
            }
            // property value used to evaluate the target expression
            String expression = r != null ? StringUtils.stripCaretPrefix(r) : null;
            ret.valueExpr = PropertyValue.ofExpression(theScene, 1, expression, 0);
        }
        return ret;
    }

    @Override
    public final void execute()
    {
        boolean found = false;
        boolean doClear = false;

        // A key that is already pending leaves found false, so the target below becomes null and
        // the whole list is cleared.
        if(pendingKeys.contains(key))
        {
            // already pending - ignore this invocation
        }
        else
        {
            // this is first invoke
            pendingKeys.add(key);
            found = true;
        }

        // The expression is evaluated only for a first invoke that has an expression.
        Component target = found && valueExpr != null ? CommonUtils.asSdkObject(valueExpr.getValueLazily()) : null;
        if(target == null)
        {
            found = false;
            doClear = true;
        }
        else if(target.isButton())
        {
            // A disabled button counts as no target, so the pending list is cleared.
            if(target.isEnabled())
            {
                ActionQueue.getInstance().onButtonPress(target);
            }
            else
            {
                // disabled button - do nothing
                found = false;
                doClear = true;
            }
        }
        else if(target.isGestureTarget())
        {
            switch (target.getComponentType())
            {
                // The left swipe handler wins when a swipe component has both; with neither,
                // nothing fires.
                case 10:
                    SwipeComponent swipeTarget = (SwipeComponent) target;
                    if (swipeTarget.getSwipeLeftActionHandler() != null)
                    {
                        ActionQueue.getInstance().onSwipeLeft((SwipeComponent) target);
                    }
                    else if (swipeTarget.getSwipeRightActionHandler() != null)
                    {
                        ActionQueue.getInstance().onSwipeRight((SwipeComponent) target);
                    }
                    break;
                case 6:
                    ActionQueue.getInstance().onPull((ActionNode) target);
                    break;
                case 8:
                    ActionQueue.getInstance().onShake((PressableComponent) target);
                    break;
                case 14:
                    ActionQueue.getInstance().onTimerFire((DelayAction) target);
                    break;
                // Other gesture types fire nothing and, unlike the failing branches, leave the key
                // pending.
                default:
                    break;
            }
        }
        else
        {
            found = false;
            doClear = true;
        }

        // Clearing drops every pending key, not only this action's key.
        if(doClear)
        {
            pendingKeys.clear();
        }
        // Reached on every path, so the queue always moves on.
        ActionQueue.getInstance().finishAction(this);
    }

    @Override
    public final boolean isSameAs(Action theOther)
    {
        boolean result = (theOther instanceof InvokeAction);
        if(result)
        {
            InvokeAction otherAction = (InvokeAction) theOther;
            // The key is not compared, only the expression and the base fields.
            result = Helpers.objectEquals(valueExpr, otherAction.valueExpr) &&
                     super.isSameAs(otherAction);
        }
        return result;
    }

    @Override
    public final void reset()
    {
        // The key survives reset; only the expression is cleared and dropped.
        if(!done)
        {
            if(valueExpr != null)
            {
                valueExpr.clear();
                valueExpr = null;
            }
            super.reset();
        }
    }

    @Override
    public final String describe()
    {
        return "INVOKE";
    }

    @Override
    public final Action copy()
    {
        // The key is copied along with the action, and the expression is copied
        // rather than shared.
        InvokeAction ret = new InvokeAction();
        copyInto(this, ret);
        ret.key = key;
        if(valueExpr != null)
        {
            ret.valueExpr = valueExpr.copy();
        }
        return ret;
    }

    public String toString()
    {
        return super.toString();
    }
}
