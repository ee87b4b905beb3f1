/*
 * When executed, this action asks the activity to show its services prompt if an activity exists,
 * and then always reports itself finished.
 */
package com.calreren.sdk.action;

import com.calreren.sdk.infra.ActionQueue;
import com.calreren.sdk.infra.CalrerenCore;

public final class ChangePropertyAction extends Action
{
    @Override
    public final void execute() {
        if(CalrerenCore.getInstance().getActivity() != null) {
            CalrerenCore.getInstance().getActivity().showServicesPrompt();
        }
        // Runs whether or not an activity was found, so the queue moves on in both cases.
        ActionQueue.getInstance().finishAction(this);
    }

    // ----------------------------------

    @Override
    public final boolean isSameAs(Action other) {
        return (other != null) && (other instanceof ChangePropertyAction)
            && super.isSameAs((ChangePropertyAction)other);
    }

    @Override
    public final void reset() {
        super.reset();
    }

    @Override
    public final String describe() {
        return "CHANGE_PROPERTY";
    }

    @Override
    public final Action copy() {
        ChangePropertyAction action = new ChangePropertyAction();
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
