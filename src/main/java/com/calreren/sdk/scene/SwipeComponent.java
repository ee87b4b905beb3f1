/*
 * Creates a box that carries separate left-swipe and right-swipe handler arrays from its JSON. The
 * has...Handler methods report only whether each array was present. Property access is delegated
 * to the parent's component-property methods unless the component is destroyed.
 */
package com.calreren.sdk.scene;

import com.calreren.sdk.infra.CalrerenCore;
import com.calreren.sdk.expression.ExpressionValues;

public class SwipeComponent extends Box 
{
	@SuppressWarnings("unused")
	private static final String TAG = SwipeComponent.class.getSimpleName();
	private org.json.simple.JSONArray swipeLeftActionHandler;
	private org.json.simple.JSONArray swipeRightActionHandler;

	static SwipeComponent create(SceneState sceneState, boolean component3D, org.json.simple.JSONObject jsonObj)
	{
		SwipeComponent component = (SwipeComponent) Component.create(new SwipeComponent(),
				sceneState, component3D, jsonObj);
		// getList's result is kept as it is, so a missing key leaves the handler null and the
		// matching hasSwipe...Handler returns false.
		component.swipeLeftActionHandler = ExpressionValues.getList(jsonObj, "swipeLeftActionHandler");
		component.swipeRightActionHandler = ExpressionValues.getList(jsonObj, "swipeRightActionHandler");
		return component;
	}

	public final org.json.simple.JSONArray getSwipeLeftActionHandler() {
	    return swipeLeftActionHandler;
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

        public final org.json.simple.JSONArray getSwipeRightActionHandler() {
            return swipeRightActionHandler;
        }

    public final boolean hasSwipeLeftHandler() {
        return swipeLeftActionHandler != null;
    }

    public final boolean hasSwipeRightHandler() {
        return swipeRightActionHandler != null;
    }

	@SuppressWarnings("deprecation")
	@Override
	public void destroy() {
		// Any pending dialog registered for this component is removed from the activity before the
		// parent's teardown runs.
		CalrerenCore.getInstance().getActivity().removePendingDialog(this);
		super.destroy();
	}

}
