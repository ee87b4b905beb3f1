/*
 * Closes the hosting activity when one exists and posts a "jgo_pause" event through the core. It
 * then finishes itself on the action queue. With no fields of its own, equality, reset and copy
 * rely on the base Action alone.
 */
package com.calreren.sdk.action;

import com.calreren.sdk.infra.ActionQueue;
import com.calreren.sdk.infra.CalrerenCore;

public final class PauseAction extends Action {

    @Override
    public final void execute() {
        CalrerenCore jgoi = CalrerenCore.getInstance();
        if (jgoi.getActivity() != null) {
            jgoi.getActivity().finish();
        }
        // The pause event is posted even when there was no activity to close.
        jgoi.postEvent("jgo_pause");
        ActionQueue.getInstance().finishAction(this);
    }

    //region -- Fundamentals

    @Override
    public final boolean isSameAs(Action action) {
        if (action != null && action instanceof PauseAction) {
            if (super.isSameAs((PauseAction) action)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final void reset() {
        super.reset();
    }

    @Override
    public final String describe() {
        return "PAUSE_CALREREN";
    }

    @Override
    public final Action copy() {
        PauseAction copy = new PauseAction();
        Action.copyInto(this, copy);
        return copy;
    }

    @Override
    public final String toString() {
        return super.toString();
    }
    //endregion

}
// /PauseAction
