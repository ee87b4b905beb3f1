/*
 * Queued action that resolves a target component and, when it is a live FormComponent with press
 * actions, replays its button press through ActionQueue.onButtonPress. parse reads the target
 * expression from position 1. execute resolves that target lazily each time it runs.
 */
package com.calreren.sdk.action;

import com.calreren.sdk.expression.ExpressionValues;
import com.calreren.sdk.infra.ActionQueue;
import com.calreren.sdk.media.CommonUtils;
import com.calreren.sdk.media.Helpers;
import com.calreren.sdk.media.StringUtils;
import com.calreren.sdk.scene.Component;
import com.calreren.sdk.scene.FormComponent;
import com.calreren.sdk.style.PropertyValue;
import org.json.simple.JSONArray;

public final class TriggerSubmitAction extends Action {

	private PropertyValue mTargetBox;

	/**
	 * Only position 1 is read, unquoted; a missing position gives a null expression.
	 */
	public static TriggerSubmitAction parse(Component scene, JSONArray args) {
		TriggerSubmitAction action = new TriggerSubmitAction();
		action.type = 13;
		action.setScene(scene);
		int count=args.size();

		String s = count>1 ? StringUtils.unquote(ExpressionValues.getStringAt(args, 1)) : null;
		action.mTargetBox = PropertyValue.ofExpression(scene, 1, s, 0);
		return action;
	}

	@Override
	public final void execute() {
		// execute does not check done, so the lookup and the press below can happen for a finished
		// action as well.
		Component component = null;
		if (mTargetBox != null) {
			component = CommonUtils.asSdkObject(mTargetBox.getValueLazily());
		}
		// finishAction runs before onButtonPress, so this action is already finished when the
		// form's press handling starts.
		ActionQueue.getInstance().finishAction(this);

		// A null, destroyed or non-form target results in nothing beyond finishing.
		if (component != null && !component.isDestroyed() &&
				component instanceof FormComponent) {
			FormComponent formComponent = (FormComponent) component;
			// The press is replayed only when the form has a non-null press action list.
			if (formComponent.getPressActions() != null) {
				ActionQueue.getInstance().onButtonPress(formComponent);
			}
		}
	}

	@Override
	public final boolean isSameAs(Action action) {
		if (action == null || !(action instanceof TriggerSubmitAction)) {
			return false;
		}
		TriggerSubmitAction submitAction = (TriggerSubmitAction) action;
		return Helpers.objectEquals(mTargetBox, submitAction.mTargetBox)
				&& super.isSameAs(submitAction);
	}
	@Override
	public final void reset() {
		// The target holder is cleared only while not done.
		if (!done) {
			if (mTargetBox != null) {
				mTargetBox.clear();
				mTargetBox = null;
			}
			super.reset();
		}
	}

	@Override
	public final String describe() {
		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append("TRIGGER_SUBMIT>");
		// A null target gives just "TRIGGER_SUBMIT>"; otherwise the lazily resolved value is
		// appended.
		strBuilder
				.append(mTargetBox != null ? ",mTargetBox=" + mTargetBox.getValueLazily() : "");
		return strBuilder.toString();
	}

	@Override
	public final Action copy() {
		TriggerSubmitAction triggerSubmitAction = new TriggerSubmitAction();
		copyInto(this, triggerSubmitAction);
		triggerSubmitAction.mTargetBox = (null == mTargetBox) ? null : mTargetBox
				.copy();
		return triggerSubmitAction;
	}

	@Override
	public final String toString() {
		return super.toString();
	}
}
