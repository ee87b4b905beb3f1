/*
 * Queued action that looks up a target component, a property name and a value, then writes the
 * value onto that component's box attribute. Instances come from create, with values already
 * known, or from parse, with strings read from a JSON array. execute resolves all three holders
 * lazily, only when the queue runs it, and reports completion to ActionQueue on every path. reset,
 * copy and isSameAs handle the three PropertyValue holders together with the base Action state.
 */
package com.calreren.sdk.action;

import com.calreren.sdk.expression.ExpressionValues;
import com.calreren.sdk.infra.ActionQueue;
import com.calreren.sdk.media.CommonUtils;
import com.calreren.sdk.media.Helpers;
import com.calreren.sdk.media.StringUtils;
import com.calreren.sdk.scene.Component;
import com.calreren.sdk.scene.Node;
import com.calreren.sdk.style.PropertyKeys;
import com.calreren.sdk.style.PropertyValue;
import org.json.simple.JSONArray;

public class SetLayerPropertyAction extends Action {
	private static final String tag = SetLayerPropertyAction.class.getSimpleName();
	/**
	 * Holds the target component; at run time its value is turned into a Component through
	 * CommonUtils.asSdkObject.
	 */
	private PropertyValue mTargetBox;
	private PropertyValue mProperty;
	private PropertyValue mValue;

	/**
	 * Wraps each argument directly with PropertyValue.ofValue against the owning component, so
	 * nothing is parsed.
	 */
	public static SetLayerPropertyAction create(Component component, Component targetBox, String property, Object value) {
		SetLayerPropertyAction action = new SetLayerPropertyAction();
		action.type = 9;
		action.setScene(component);
		action.mTargetBox = PropertyValue.ofValue(component, 1, targetBox, 0);
		action.mProperty = PropertyValue.ofValue((Node)component, 6, property, 0);
		action.mValue = PropertyValue.ofValue(component, 5, value, 0);
		return action;
	}
	/**
	 * Reads array positions 1 to 3 as target, property name and value, each unquoted; position 0
	 * is not read. A missing position gives a null string, which is passed on to PropertyValue
	 * rather than rejected. For example, a two-element array sets only a target string. The target
	 * is kept as an expression, while name and value go through ofCoerced with the same string as
	 * both input and fallback.
	 */
	public static SetLayerPropertyAction parse(Component component, JSONArray array) {
		SetLayerPropertyAction action = new SetLayerPropertyAction();
		action.type = 9;
		action.setScene(component);
		int count = array.size();
		String temp = null;
		temp = count>1 ? StringUtils.unquote(ExpressionValues.getStringAt(array, 1)) : null;
		action.mTargetBox = PropertyValue.ofExpression(component, 1, temp, 0);
		temp = count>2 ? StringUtils.unquote(ExpressionValues.getStringAt(array, 2)) : null;
		action.mProperty = PropertyValue.ofCoerced(component, 6, temp, temp, 0);
		temp = count>3 ? StringUtils.unquote(ExpressionValues.getStringAt(array, 3)) : null;
		action.mValue = PropertyValue.ofCoerced(component, 5, temp, temp, 0);
		return action;
	}
	@Override
	public final void execute() {
		// An action that is already done skips the lookup and the write, but still falls through
		// to finishAction so the queue can move on.
		if(!done) {
			Component targetComponent = null;
			String property = "";
			Object value = null;
			if(mTargetBox != null) {
				targetComponent = CommonUtils.asSdkObject(mTargetBox.getValueLazily());
			}
			if(mProperty != null) {
				property = CommonUtils.toStringValue(mProperty.getValueLazily());
			}
			// The id is looked up even when mProperty is null, using the empty string; the guard
			// below skips the write whenever the id is 0.
			int propertyId = PropertyKeys.getIdForName(property);
			if(mValue != null) {
				value = mValue.getValueLazily();
			}
			
			// A missing or destroyed target, a property id of 0 or a null value turns execute into
			// a no-op apart from finishing.
			if(targetComponent != null && !targetComponent.isDestroyed()
					&& propertyId != 0 && value != null) {
				targetComponent.updateBoxAttributeWithValue(targetComponent, propertyId, value);
			}
		}
		// Reached on every path, including the done case and a skipped write.
		ActionQueue.getInstance().finishAction(this);
	}
	@Override
	public final boolean isSameAs(Action action) {
		// Two actions match only when all three holders are equal under Helpers.objectEquals and
		// the base Action fields match too.
		if(action == null || !(action instanceof SetLayerPropertyAction)) return false;
		SetLayerPropertyAction setLayerPropertyAction = (SetLayerPropertyAction)action;
		return Helpers.objectEquals(mTargetBox, setLayerPropertyAction.mTargetBox) &&
			   Helpers.objectEquals(mProperty, setLayerPropertyAction.mProperty)&&
			   Helpers.objectEquals(mValue, setLayerPropertyAction.mValue) &&
			   super.isSameAs(setLayerPropertyAction);
	}
	@Override
	public final void reset() {
		// Holders are cleared and dropped only while the action is not done; a finished action
		// keeps its holders and base state.
		if(!done) {
			if(null != mTargetBox) {
				mTargetBox.clear();
				mTargetBox = null;
			}
			if(null != mProperty) {
				mProperty.clear();
				mProperty = null;
			}
			if(null != mValue) {
				mValue.clear();
				mValue = null;
			}
			super.reset();
		}
	}
	@Override
	public final String describe() {
		// Uses getRawValue rather than getValueLazily for each holder; absent holders are left out
		// of the text.
		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append("SET_LAYER_PROPERTY>");
		if(mTargetBox != null) {
			strBuilder.append(",mTargetBox=").append(mTargetBox.getRawValue());
		}
		if(mProperty != null) {
			strBuilder.append(",mProperty=").append(mProperty.getRawValue());
		}
		if(mValue != null) {
			strBuilder.append(",mValue=").append(mValue.getRawValue());
		}
		return strBuilder.toString();
	}
	@Override
	public final Action copy() {
		SetLayerPropertyAction action = new SetLayerPropertyAction();
		copyInto(this, action);
		action.mTargetBox = (mTargetBox != null) 
			? mTargetBox.copy() : null;
		action.mProperty = (mProperty != null) 
			? mProperty.copy() : null;
		action.mValue = (mValue != null) 
			? mValue.copy() : null;
		return action;
	}
	@Override
	public String toString() {
		return super.toString();
	}
}
