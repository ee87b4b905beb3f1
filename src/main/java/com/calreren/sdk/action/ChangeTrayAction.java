/*
 * Tray action built by Action.create for "change_tray", holding tId and cId as PropertyValues.
 * execute hands the action to the activity's dispatchNavigation. copy and copyTray both return a
 * deep copy.
 */
package com.calreren.sdk.action;

import com.calreren.sdk.infra.CalrerenCore;
import com.calreren.sdk.ui.activity.JGOMainActivity;

public final class ChangeTrayAction extends TrayAction
{
    /**
     * Copies the base fields, then copies tId and cId through their own copy method so the two
     * actions share neither value; a null id stays null.
     */
    private ChangeTrayAction copyDeep() {
        ChangeTrayAction action = new ChangeTrayAction();
        copyInto(this, action);

        if (tId != null) {
            action.tId = tId.copy();
        }
        if (cId != null) {
            action.cId = cId.copy();
        }
        return action;
    }

    // ----------------------------------

    @Override
    public final void execute() {
        // No finishAction call is made here; this action does not report itself finished to
        // ActionQueue.
        JGOMainActivity activity = CalrerenCore.getInstance().getActivity();
        activity.dispatchNavigation(this);
    }

    // ----------------------------------

    @Override
    public final boolean isSameAs(Action other) {
        return (other != null) && (other instanceof ChangeTrayAction)
            && super.isSameAs((ChangeTrayAction)other);
    }

    @Override
    public final void reset() {
        super.reset();
    }

    @Override
    public final String describe() {
        return new StringBuilder()
            .append("CHANGE_TRAY>")
            .append((tId != null) ? (",tId=" + tId.getValueLazily()) : "")
            .append((cId != null) ? (",cId=" + cId.getValueLazily()) : "")
            .toString();
    }

    @Override
    public final Action copy() {
        return copyDeep();
    }

    @Override
    public final TrayAction copyTray() {
        return copyDeep();
    }

    // ----------------------------------

    @Override
    public String toString() {
        String ret = super.toString();
        return ret;
    }
}
