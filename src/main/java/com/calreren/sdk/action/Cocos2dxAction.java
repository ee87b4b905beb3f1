/*
 * When executed, this action calls warmUp on the core singleton and then reports itself finished
 * to ActionQueue.
 */
package com.calreren.sdk.action;

import com.calreren.sdk.infra.ActionQueue;
import com.calreren.sdk.infra.CalrerenCore;

public final class Cocos2dxAction extends Action
{
    @Override
    public final void execute() {
        CalrerenCore.getInstance().warmUp();
        ActionQueue.getInstance().finishAction(this);
    }

    // ----------------------------------

    @Override
    public final boolean isSameAs(Action other) {
        return (other != null) && (other instanceof Cocos2dxAction)
            && super.isSameAs((Cocos2dxAction)other);
    }

    @Override
    public final void reset() {
        super.reset();
    }

    @Override
    public final String describe() {
        return "COCOS2DX";
    }

    @Override
    public final Action copy() {
        // No fields beyond the base ones exist, so copyInto makes the whole copy.
        Cocos2dxAction action = new Cocos2dxAction();
        copyInto(this, action);

        return action;
    }

    // ----------------------------------

    @Override
    public String toString() {
        String ret = super.toString();
        return ret;
    }
}
