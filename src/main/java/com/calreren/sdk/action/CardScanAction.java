/*
 * Card-scan action that keeps the raw argument array and, when executed, only reports itself
 * finished to ActionQueue.
 */
package com.calreren.sdk.action;

import com.calreren.sdk.infra.ActionQueue;
import com.calreren.sdk.scene.Component;

import org.json.simple.JSONArray;

public final class CardScanAction extends Action
{
    private JSONArray args;

    // ----------------------------------

    public static CardScanAction fromArgs(Component scene, JSONArray args) {
        CardScanAction action = new CardScanAction();
        action.type = ActionTypeIds.CARD_SCAN;
        action.setScene(scene);
        // Kept by reference; copy passes on the same array object.
        action.args = args;
        return action;
    }

    // ----------------------------------

    @Override
    public final void execute() {
        ActionQueue.getInstance().finishAction(this);
    }

    // ----------------------------------

    @Override
    public final boolean isSameAs(Action other) {
        return (other != null) && (other instanceof CardScanAction)
            && super.isSameAs((CardScanAction)other);
    }

    @Override
    public final void reset() {
        // Unlike the done-guarded resets, this runs on every call, dropping the array before the
        // base reset.
        args = null;
        super.reset();
    }

    @Override
    public final String describe() {
        return "CARD_SCAN";
    }

    @Override
    public final Action copy() {
        CardScanAction action = new CardScanAction();
        copyInto(this, action);

        // Shallow: the original and the copy share the array.
        action.args = args;
        return action;
    }

    // ----------------------------------

    @Override
    public String toString() {
        String ret = super.toString();
        return ret;
    }
}
