/*
 * Action with no fields of its own that, when executed, only reports completion to ActionQueue,
 * done or not. Equality, reset and copy depend entirely on the base Action state.
 */
package com.calreren.sdk.action;

import com.calreren.sdk.infra.ActionQueue;

public final class VoiceAction extends Action {
	public VoiceAction() {
	}

	@Override
	public final void execute()
	{
		ActionQueue.getInstance().finishAction(this);
	}
	@Override
	public final boolean isSameAs(Action action)
	{
		// Any other VoiceAction matches, provided the base fields match.
		return action != null && action instanceof VoiceAction ? super.isSameAs(((VoiceAction) action)) : false;
	}
	@Override
	public final void reset()
	{
		super.reset();
	}
	@Override
    public final String describe()
    {
        return "VOICE";
    }

	@Override
	public final Action copy()
	{
		VoiceAction action = new VoiceAction();
		copyInto(this, action);
		return action;
	}

	@Override
	public final String toString()
	{
		return super.toString();
	}
}
