/*
 * Concrete Element created through Element.create on a new instance, adding a public getAttrValues
 * that exposes the package-private getAttr and answers null once destroyed.
 */
package com.calreren.sdk.scene;

public final class ElementSubclass extends Element {
    static ElementSubclass create(SceneState sceneState, boolean dockingPass, org.json.simple.JSONObject component) {
        return (ElementSubclass) Element.create(new ElementSubclass(), sceneState, dockingPass, component);
    }

    @Override
    public final void destroy() {
        if(!this.isDestroyed) {
            super.destroy();
        }
    }

    public final Object[] getAttrValues(int key) {
        if(this.isDestroyed) {
            return null;
        }
        return super.getAttr(key);
    }
}
