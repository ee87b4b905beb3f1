/*
 * Queued action that sets a named variable to a string value, in either an environment scope or
 * the default one. parse is its only factory: it reads the scope word, the name and the value from
 * a JSON array. execute passes the action to VarCache.onVarsUpdated, which can read it back
 * through getScope, getVarName and getValue. Here finishAction is called only on the done path.
 */
package com.calreren.sdk.action;

import com.calreren.sdk.cache.VarCache;
import com.calreren.sdk.expression.ExpressionValues;
import com.calreren.sdk.infra.ActionQueue;
import com.calreren.sdk.media.CommonUtils;
import com.calreren.sdk.media.Helpers;
import com.calreren.sdk.media.StringUtils;
import com.calreren.sdk.scene.Component;
import com.calreren.sdk.style.PropertyValue;
import org.json.simple.JSONArray;

public class SetVariableAction extends Action {
	@SuppressWarnings ("unused")
	private static final String tag = SetVariableAction.class.getSimpleName();
	/**
	 * 1 when the scope argument is "environment" in any letter case, otherwise 0.
	 */
	private int mScope;
	private PropertyValue mVarName;
	private PropertyValue mValue;

	public static SetVariableAction parse(Component component, JSONArray array) {
		SetVariableAction action = new SetVariableAction();
		action.type = 8;
		action.setScene(component);
		
		String s = null;
		int count = array.size();
		s = count>1 ? ExpressionValues.getStringAt(array, 1): null;
		// Matching ignores case, so "Environment" or "ENVIRONMENT" give 1, while a missing, empty
		// or other word such as "local" gives 0. The scope string is compared without being
		// unquoted, whereas name and value are unquoted.
		action.mScope = StringUtils.isNotEmpty(s) && Helpers.textEquals("environment", s, true) ? 
					    1 : 0;
		s = count>2 ? StringUtils.unquote(ExpressionValues.getStringAt(array, 2)) : null;
		// Name and value both use ofCoerced with the same string as input and fallback; a missing
		// position passes null.
		action.mVarName = PropertyValue.ofCoerced(component, 6, s, s, 0);
		
		s = count>3 ? StringUtils.unquote(ExpressionValues.getStringAt(array, 3)) : null;
		action.mValue = PropertyValue.ofCoerced(component, 6, s, s, 0);
		return action;
	}
	
	@Override
	public final void execute() {
		// A done action skips the cache and only reports completion.
		if(done) { 
			ActionQueue.getInstance().finishAction(this); 
		} else {
			VarCache.getInstance().onVarsUpdated(this);
		}
	}

	@Override
	public final boolean isSameAs(Action action) {
		if(action == null || !(action instanceof SetVariableAction)) return false;
		SetVariableAction svAction = (SetVariableAction)action;
		return mScope == svAction.mScope &&
			   Helpers.objectEquals(mVarName, svAction.mVarName) &&
			   Helpers.objectEquals(mValue, svAction.mValue) && 
			   super.isSameAs(svAction);
	}

	@Override
	public final void reset() {
		// Only the holders are cleared, and only while not done; mScope keeps its value.
		if(!done) {
			if(null != mVarName) {
				mVarName.clear();
				mVarName = null;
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
		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append("SET_VARIABLE>");
		if(mVarName != null) {
			strBuilder.append(",mVarName=").append(mVarName.getValueLazily());
		}
		if(mValue != null) {
			strBuilder.append(",mValue=").append(mValue.getValueLazily());
		}
		// The scope is always appended, even when both holders are null, for example
		// "SET_VARIABLE>,mScope=0".
		strBuilder.append(",mScope=").append(mScope);
		return strBuilder.toString();
	}

	@Override
	public final Action copy() {
		SetVariableAction action = new SetVariableAction();
		copyInto(this, action);
		action.mScope = mScope;
		action.mVarName = (mVarName != null) ? mVarName.copy() : null;
		action.mValue = (mValue != null) ? mValue.copy() : null;
		return action;		
	}
	public final int getScope() {
		return mScope;
	}
	public final String getVarName() {
		// Uses getValue rather than getValueLazily; returns null when the holder is absent, such
		// as after reset.
		return (mVarName != null) ? CommonUtils.toStringValue(mVarName.getValue()) : null;
	}
	public final String getValue() {
		return (mValue != null) ? CommonUtils.toStringValue(mValue.getValue()) : null;
	}
	@Override
	public String toString() {
		return super.toString();
	}
}
