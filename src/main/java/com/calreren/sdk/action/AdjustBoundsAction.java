/*
 * Queued action that, when run, tells a live component's dimensions object to resolve or restore
 * its size for a given mode. Equality compares mode and target, and copies share the same
 * component.
 */
package com.calreren.sdk.action;

import com.calreren.sdk.infra.ActionQueue;
import com.calreren.sdk.media.Helpers;
import com.calreren.sdk.scene.Component;

/**
 * Action that asks a component's bounds adjuster to collapse or restore its width and height.
 */
public class AdjustBoundsAction
    extends Action
{
    static
    {
        AdjustBoundsAction.class.getSimpleName();
    }

    public AdjustBoundsAction()
    {
        super();
    }

    private Component target;
    private int mode;

    /**
     * Sets type 30 and stores the target and mode as given; the mode is only checked when the
     * action executes.
     */
    public static AdjustBoundsAction create(Component theTarget,
                                            int                      theMode)
    {
        AdjustBoundsAction ret = new AdjustBoundsAction();
        ret.type = 30;
        ret.target = theTarget;
        ret.mode = theMode;
        return ret;
    }

    @Override
    public final void execute()
    {
        // Done actions and missing or destroyed targets skip the size change but still reach
        // finishAction below.
        if(!done)
        {
            if(target != null && !target.isDestroyed())
            {
                if(target.getDimensions() != null)
                {
                    // Modes 0 to 2 collapse the size (hidden) and 3 to 5 restore it (shown), and any
                    // other mode does nothing.
                    switch(mode)
                    {
                        // collapse modes
                        case 0:
                        case 1:
                        case 2:
                            target.getDimensions().resolveSize(mode);
                            break;
                        // restore modes
                        case 3:
                        case 4:
                        case 5:
                            target.getDimensions().restoreSize(mode);
                            break;
                    }
                }
            }
        }
        // Called on every path, so the queue moves past this action even when nothing changed.
        ActionQueue.getInstance().finishAction(this);
    }

    @Override
    public final boolean isSameAs(Action theOther)
    {
        boolean result = (theOther instanceof AdjustBoundsAction);
        if(result)
        {
            AdjustBoundsAction otherAction = ((AdjustBoundsAction)theOther);
            result = mode == otherAction.mode && Helpers.objectEquals(target, otherAction.target);
        }
        return result;
    }

    @Override
    public final void reset()
    {
        if(!done)
        {
            // Only the target is dropped; the mode is kept, and a done action is left untouched.
            target = null;
            super.reset();
        }
    }

    @Override
    public final String describe()
    {
        return "ADJUST_BOUNDS";
    }

    @Override
    public final Action copy()
    {
        AdjustBoundsAction ret = new AdjustBoundsAction();
        copyInto(this, ret);
        // The copy refers to the same component, so both actions act on one target.
        ret.target = target;
        ret.mode = mode;
        return ret;
    }

    public String toString()
    {
        return super.toString();
    }
}
