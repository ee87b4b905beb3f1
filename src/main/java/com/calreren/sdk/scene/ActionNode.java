/*
 * Box component that also keeps the actionHandler list from its style JSON. Property writes and
 * event lookups are ignored once the node is destroyed.
 */
package com.calreren.sdk.scene;

import com.calreren.sdk.expression.ExpressionValues;

public final class ActionNode extends Box {
	
	private org.json.simple.JSONArray actionHandler;
	
	/**
	 * Component.create sets up the shared fields first, and only then is actionHandler read from
	 * the same style map.
	 */
	static ActionNode create(SceneState entry, boolean forPlayer, org.json.simple.JSONObject styleMap) {
		ActionNode actionNode = (ActionNode) Component.create(new ActionNode(), entry, forPlayer, styleMap);
		actionNode.actionHandler = ExpressionValues.getList(styleMap, "actionHandler");
		return actionNode;
	}
	
	public final org.json.simple.JSONArray getActionHandler() {
		return actionHandler;
	}
	
	final void updateProperty(int propType, Object value) {
		if (!isDestroyed) {
			super.setComponentProperty(propType, value);
		}
	}
	
	/**
	 * Looks up the component property stored under the event type and returns it as the handler
	 * array. After destroy it always returns null, so callers must handle null.
	 */
	public final Object[] dispatch(int eventType) {
		if (isDestroyed) {
			return null;
		} else {
			Object[] handlers = super.getComponentProperty(eventType);
			return handlers;
		}
	}
	
	@Override
	public final void destroy() {
		super.destroy();
	}
	

}
