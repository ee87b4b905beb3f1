/*
 * Keeps a component's four margin properties, ids 85 to 88, each defaulting to 0, and updates the
 * component's layout when one of them changes. update sends new values into the properties by id,
 * and id 84 sets all four at once. Each apply method writes one margin as an int, reruns the
 * component's horizontal or vertical layout, and then re-evaluates the position and size
 * properties that depend on that axis. reapplyMargins applies any margin whose stored int is not
 * yet set but can now be resolved. After dispose, update and the apply methods do nothing and
 * getState returns null.
 */
package com.calreren.sdk.style;

import com.calreren.sdk.expression.ExpressionValues;
import com.calreren.sdk.media.Helpers;
import com.calreren.sdk.scene.Component;

import org.json.simple.JSONObject;

public class MarginStyle {
    private static final String TAG = MarginStyle.class.getSimpleName();
    private boolean disposed;

    /**
     * The apply methods take the owning component from each property's node field.
     */
    private PropertyValue marginLeft;
    private PropertyValue marginTop;
    private PropertyValue marginRight;
    private PropertyValue marginBottom;

    /**
     * The ids 85 to 88 given here match the cases in update and getState.
     */
    public static MarginStyle create(Component component, JSONObject dataNode) {
        MarginStyle result = new MarginStyle();

        result.marginLeft = PropertyValue.ofCoerced(component, 4, ExpressionValues.getValue(dataNode, "marginLeft"), 0, 85);
        result.marginTop = PropertyValue.ofCoerced(component, 4, ExpressionValues.getValue(dataNode, "marginTop"), 0, 86);
        result.marginRight = PropertyValue.ofCoerced(component, 4, ExpressionValues.getValue(dataNode, "marginRight"), 0, 87);
        result.marginBottom = PropertyValue.ofCoerced(component, 4, ExpressionValues.getValue(dataNode, "marginBottom"), 0, 88);

        return result;
    }

    /**
     * A second call returns at once. Each property is cleared and set to null.
     */
    public final void dispose() {
        if (disposed) {
            return;
        }
        disposed = true;

        if (marginTop != null) {
            marginTop.clear();
            marginTop = null;
        }
        if (marginLeft != null) {
            marginLeft.clear();
            marginLeft = null;
        }
        if (marginRight != null) {
            marginRight.clear();
            marginRight = null;
        }
        if (marginBottom != null) {
            marginBottom.clear();
            marginBottom = null;
        }
    }

    /**
     * Uses PropertyValue.update rather than setInt, so the value goes through the property's own
     * handling. Ids outside 84 to 88 are ignored.
     */
    public final void update(int propertyId, Object value) {
        if (disposed) {
            return;
        }

        switch (propertyId) {
            case 84:
                // sets all four margins at once
                if (marginBottom != null) {
                    marginBottom.update(value);
                    marginLeft.update(value);
                    marginRight.update(value);
                    marginTop.update(value);
                }
                break;
            case 85:
                if (marginLeft != null) {
                    marginLeft.update(value);
                }
                break;
            case 86:
                if (marginTop != null) {
                    marginTop.update(value);
                }
                break;
            case 87:
                if (marginRight != null) {
                    marginRight.update(value);
                }
                break;
            case 88:
                if (marginBottom != null) {
                    marginBottom.update(value);
                }
                break;
            default:
                break;
        }
    }

    public final PropertyValue getMarginLeftProperty() {
        return marginLeft;
    }

    /**
     * Does nothing when disposed, when there is no left margin property, or when its component is
     * missing or destroyed. The margin is written before the horizontal layout update so that the
     * layout sees the new value.
     */
    public final void applyLeftMargin(int value) {
        if (disposed) {
            return;
        }

        if (marginLeft == null) {
            return;
        }

        Component component = (Component) marginLeft.node;
        if (component == null || component.isDestroyed()) {
            return;
        }

        marginLeft.setInt(value);
        component.updateHorizontalLayout();
        PropertyValue p = component.getDimensions().getLeft();
        // An X position anchored left, centered or set as a percent is re-evaluated through
        // update(null). A right-anchored X is handled by applyRightMargin.
        if (p != null && (p.left || p.center || p.percent)) {
            p.update(null);
        }
        // A percent width is re-evaluated as well after the horizontal layout update.
        p = component.getDimensions().getWidth();
        if (p != null && p.percent) {
            p.update(null);
        }
    }

    public final PropertyValue getMarginTopProperty() {
        return marginTop;
    }

    /**
     * Works like applyLeftMargin on the vertical axis. It refreshes a Y position anchored top,
     * middle or set as a percent, and a percent height.
     */
    public final void applyTopMargin(int value) {
        if (disposed) {
            return;
        }

        if (marginTop == null) {
            return;
        }

        Component component = (Component) marginTop.node;
        if (component == null || component.isDestroyed()) {
            return;
        }

        marginTop.setInt(value);
        component.updateVerticalLayout();
        PropertyValue p = component.getDimensions().getTop();
        if (p != null && (p.top || p.middle || p.percent)) {
            p.update(null);
        }
        p = component.getDimensions().getHeight();
        if (p != null && p.percent) {
            p.update(null);
        }
    }

    public final PropertyValue getMarginRightProperty() {
        return marginRight;
    }

    /**
     * Uses the same guards and order as applyLeftMargin.
     */
    public final void applyRightMargin(int value) {
        if (disposed) {
            return;
        }

        if (marginRight == null) {
            return;
        }

        Component component = (Component) marginRight.node;
        if (component == null || component.isDestroyed()) {
            return;
        }

        marginRight.setInt(value);
        // The right margin resets only a right-anchored X.
        component.updateHorizontalLayout();
        PropertyValue p = component.getDimensions().getLeft();
        if (p != null && p.right) {
            p.update(null);
        }
        p = component.getDimensions().getWidth();
        if (p != null && p.percent) {
            p.update(null);
        }
    }

    public final PropertyValue getMarginBottomProperty() {
        return marginBottom;
    }

    /**
     * Uses the same guards and order as applyTopMargin.
     */
    public final void applyBottomMargin(int value) {
        if (disposed) {
            return;
        }

        if (marginBottom == null) {
            return;
        }

        Component component = (Component) marginBottom.node;
        if (component == null || component.isDestroyed()) {
            return;
        }

        marginBottom.setInt(value);
        // The bottom margin resets only a bottom-anchored Y.
        component.updateVerticalLayout();
        PropertyValue p = component.getDimensions().getTop();
        if (p != null && p.bottom) {
            p.update(null);
        }
        p = component.getDimensions().getHeight();
        if (p != null && p.percent) {
            p.update(null);
        }
    }

    /**
     * Returns {id, int value}. Slot 1 is null for a missing property and for any other id,
     * including 84.
     */
    public final Object[] getState(int propertyId) {
        if (disposed) {
            return null;
        }

        Object[] stateObj = new Object[2];
        stateObj[0] = propertyId;
        switch (propertyId) {
            case 85:
                stateObj[1] = marginLeft == null ? null : marginLeft.getIntValue();
                break;
            case 86:
                stateObj[1] = marginTop == null ? null : marginTop.getIntValue();
                break;
            case 87:
                stateObj[1] = marginRight == null ? null : marginRight.getIntValue();
                break;
            case 88:
                stateObj[1] = marginBottom == null ? null : marginBottom.getIntValue();
                break;
            default:
                break;
        }
        return stateObj;
    }

    /**
     * Looks at each margin in the order left, top, right, bottom. A margin is skipped when its
     * stored int is already set according to Helpers.isSet, and applied when the resolved value is
     * set. There is no disposed check, but after dispose every field is null, so nothing runs.
     */
    public final void reapplyMargins() {
        if(marginLeft != null && !Helpers.isSet(marginLeft.getIntValue())) {
            int value = marginLeft.resolveIntValue();
            if (Helpers.isSet(value)) applyLeftMargin(value);
        }
        if(marginTop != null && !Helpers.isSet(marginTop.getIntValue())) {
            int value = marginTop.resolveIntValue();
            if (Helpers.isSet(value)) applyTopMargin(value);
        }
        if(marginRight != null && !Helpers.isSet(marginRight.getIntValue())) {
            int value = marginRight.resolveIntValue();
            if (Helpers.isSet(value)) applyRightMargin(value);
        }
        if(marginBottom != null && !Helpers.isSet(marginBottom.getIntValue())) {
            int value = marginBottom.resolveIntValue();
            if (Helpers.isSet(value)) applyBottomMargin(value);
        }
    }
}
