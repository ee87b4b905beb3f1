/*
 * Creates an element with no fields of its own through Element.create. Property reads go straight
 * to the parent's getAttr, and return null once the element is destroyed.
 */
package com.calreren.sdk.scene;

public final class PlainComponent extends Element {
	static PlainComponent create(SceneState sceneState, boolean component3D, org.json.simple.JSONObject jsonObj) {
		return (PlainComponent) Element.create(new PlainComponent(), sceneState, component3D, jsonObj);
	}

	@Override
	public final void destroy() {
		super.destroy();
	}

    public final Object[] readElementProperty(int propKey) {
        if (isDestroyed)
            return null;
        return super.getAttr(propKey);
    }

}
