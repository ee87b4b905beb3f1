/*
 * Component carrying one string attribute, includeUrl, read from the JSON component and exposed
 * through getIncludeUrl and through the key 165 path of setAttr and getAttr; destroy releases it.
 */
package com.calreren.sdk.scene;

import com.calreren.sdk.expression.ExpressionValues;
import com.calreren.sdk.media.CommonUtils;
import com.calreren.sdk.style.PropertyValue;

public class UrlElement extends Component {
    private PropertyValue includeUrlAttr;
    static {
        UrlElement.class.getSimpleName();
    }

    static UrlElement create(SceneState sceneState, boolean dockingPass, org.json.simple.JSONObject component) {
        UrlElement p = (UrlElement) Component.create(new UrlElement(), sceneState, dockingPass, component);
        // The default passed is null, so there is no fallback URL when the component omits
        // includeUrl.
        p.includeUrlAttr = PropertyValue.ofCoerced(p, 6, ExpressionValues.getValue(component, "includeUrl"), null, 165);
        return p;
    }

    public final String getIncludeUrl() {
        // Returns null after destroy or when the attribute is missing.
        if(!this.isDestroyed && this.includeUrlAttr != null) {
            return CommonUtils.toStringValue(this.includeUrlAttr.getValueLazily());
        }
        return null;
    }

    /**
     * Key 165 updates includeUrl; any other key goes to the base component, and calls after
     * destroy are ignored.
     */
    final void setAttr(int key, Object value) {
        if(!this.isDestroyed) {
            switch(key) {
                case 165: {
                    this.includeUrlAttr.update(value);
                    break;
                }
                default: {
                    super.setComponentProperty(key, value);
                }
            }
        }
    }

    /**
     * Returns a key-value pair for key 165 and null after destroy; other keys come from the base
     * component.
     */
    public final Object[] getAttr(int key) {
        if(this.isDestroyed) {
            return null;
        }
        switch(key) {
            case 165: {
                return new Object[] {key, this.getIncludeUrl()};
            }
        }
        return super.getComponentProperty(key);
    }

    @Override
    public void destroy() {
        if(!this.isDestroyed) {
            super.destroy();
            if(this.includeUrlAttr != null) {
                this.includeUrlAttr.clear();
                this.includeUrlAttr = null;
            }
        }
    }
}
