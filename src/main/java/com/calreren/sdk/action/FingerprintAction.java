/*
 * Action that does no work of its own: executing it only reports completion to the ActionQueue.
 * Both equality with another FingerprintAction and copying rely only on the base Action fields.
 */
package com.calreren.sdk.action;

import com.calreren.sdk.infra.ActionQueue;

public final class FingerprintAction
    extends Action
{
    public FingerprintAction()
    {
    }
    
    @Override
    public final void execute()
    {
        // Finishing at once lets the queue go on to the next action.
        ActionQueue.getInstance().finishAction(this);
    }

    @Override
    public final boolean isSameAs(Action theOther)
    {
        boolean result = (theOther instanceof FingerprintAction);
        if(result)
        {
            FingerprintAction otherAction = (FingerprintAction)theOther;
            result = super.isSameAs(otherAction);
        }
        return result;
    }

    @Override
    public final void reset()
    {
        if(!done)
        {
            super.reset();
        }
    }

    @Override
    public final String describe()
    {
        return "FINGERPRINT";
    }

    @Override
    public final Action copy()
    {
        FingerprintAction ret = new FingerprintAction();
        copyInto(this, ret);
        return ret;
    }

    public final String toString()
    {
        return super.toString();
   }
}
