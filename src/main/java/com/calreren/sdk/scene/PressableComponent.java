/*
 * Creates a pressable box whose only extra state is the actionHandler array read from its JSON.
 * Property writes and reads go to the parent's component-property methods. After destruction,
 * writes are ignored and reads return null.
 */
package com.calreren.sdk.scene;

import com.calreren.sdk.infra.CalrerenCore;
import com.calreren.sdk.expression.ExpressionValues;

public class PressableComponent extends Box 
{
	@SuppressWarnings("unused")
	private static final String TAG = PressableComponent.class.getSimpleName();
	private org.json.simple.JSONArray actionHandler;

	static PressableComponent create(SceneState sceneState, boolean component3D, org.json.simple.JSONObject jsonObj)
	{
		PressableComponent component = (PressableComponent) Component.create(new PressableComponent(),
				sceneState, component3D, jsonObj);
		component.actionHandler = ExpressionValues.getList(jsonObj, "actionHandler");
		return component;
	}

	public final org.json.simple.JSONArray getActionHandler() {
		return actionHandler;
	}

	final void applyProperty(int propKey, Object propObjValue) {
		if (isDestroyed)
			return;
		super.setComponentProperty(propKey, propObjValue);
	}

	public final Object[] readProperty(int propKey) {
		if (isDestroyed)
			return null;
		return super.getComponentProperty(propKey);
	}

	@Override
	public void destroy() {
		// The activity can be absent, so it is checked before it is asked to drop any pending
		// overlay tied to this component; the parent's destroy runs afterwards either way.
		if (CalrerenCore.getInstance().getActivity() != null)
			CalrerenCore.getInstance().getActivity().clearPendingOverlay(this);
		super.destroy();
	}

}
