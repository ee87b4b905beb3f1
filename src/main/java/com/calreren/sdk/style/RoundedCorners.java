/*
 * Holds a component's four corner radii as PropertyValue objects read from a JSON attribute map,
 * with the same life cycle as Padding. create builds them, setValue passes raw values to update by
 * corner id, getPropertyPair reports one corner, and dispose clears them all once.
 * hasRoundedCorners tells whether any corner's int value is above zero. There are no typed setters
 * here, so nothing in this class triggers a layout pass.
 */
package com.calreren.sdk.style;

import com.calreren.sdk.expression.ExpressionValues;
import com.calreren.sdk.scene.Component;
import org.json.simple.JSONObject;

public class RoundedCorners {
    /**
     * Set once by dispose. Afterwards setValue and getPropertyPair do nothing and
     * hasRoundedCorners returns false.
     */
    private boolean disposed;

    static {
        RoundedCorners.class.getSimpleName();
    }

    /**
     * Each corner is tagged with its PropertyKeys id, which runs clockwise from top-left (72, 73,
     * 74, 75), so bottomLeft takes 75 and bottomRight 74. The value type 4 matches what
     * getValueType returns for these ids.
     */
    public static RoundedCorners create(Component component, JSONObject attributes) {
        final RoundedCorners corners = new RoundedCorners();

        corners.topLeft = PropertyValue.ofCoerced(component, 4, ExpressionValues.getValue(attributes, "roundedCornerTopLeft"), 0, 72);
        corners.topRight = PropertyValue.ofCoerced(component, 4, ExpressionValues.getValue(attributes, "roundedCornerTopRight"), 0, 73);
        corners.bottomLeft = PropertyValue.ofCoerced(component, 4, ExpressionValues.getValue(attributes, "roundedCornerBottomLeft"), 0, 75);
        corners.bottomRight = PropertyValue.ofCoerced(component, 4, ExpressionValues.getValue(attributes, "roundedCornerBottomRight"), 0, 74);
        return corners;
    }

    private PropertyValue topLeft;
    private PropertyValue topRight;
    private PropertyValue bottomLeft;
    private PropertyValue bottomRight;

    /**
     * Only the first call clears and nulls the corners; repeat calls return at once.
     */
    public final void dispose() {
        if (!disposed) {
            disposed = true;

            if (topLeft != null) {
                topLeft.clear();
                topLeft = null;
            }
            if (topRight != null) {
                topRight.clear();
                topRight = null;
            }
            if (bottomLeft != null) {
                bottomLeft.clear();
                bottomLeft = null;
            }
            if (bottomRight != null) {
                bottomRight.clear();
                bottomRight = null;
            }
        }
    }

    /**
     * Ids outside 71-75 are ignored. roundedCorners (71) writes one value to every corner, e.g.
     * setValue(71, 6) updates each corner with 6.
     */
    public final void setValue(int widgetId, Object value) {
        if (!disposed) {
            switch (widgetId) {
                case 72: { // roundedCornerTopLeft
                    if (this.topLeft != null) {
                        this.topLeft.update(value);
                    }
                    break;
                }
                case 73: { // roundedCornerTopRight
                    if (this.topRight != null) {
                        this.topRight.update(value);
                    }
                    break;
                }
                case 74: { // roundedCornerBottomRight
                    if (this.bottomRight != null) {
                        this.bottomRight.update(value);
                    }
                    break;
                }
                case 75: { // roundedCornerBottomLeft
                    if (this.bottomLeft != null) {
                        this.bottomLeft.update(value);
                    }
                    break;
                }
                case 71: { // roundedCorners
                    if (this.bottomLeft != null) {
                        this.bottomLeft.update(value);
                        this.bottomRight.update(value);
                        this.topLeft.update(value);
                        this.topRight.update(value);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Returns null once disposed; otherwise [id, int value], e.g. [73, 10] for a top-right radius
     * of 10. The aggregate 71, an unknown id or a null corner leaves the value null.
     */
    public final Object[] getPropertyPair(int widgetId) {
        Object[] result = null;
        if (!disposed) {
            result = new Object[2];
            result[0] = widgetId;
            switch (widgetId) {
                case 72: { // roundedCornerTopLeft
                    result[1] = (this.topLeft == null) ? null : this.topLeft.getIntValue();
                    break;
                }
                case 73: { // roundedCornerTopRight
                    result[1] = (this.topRight == null) ? null : this.topRight.getIntValue();
                    break;
                }
                case 74: { // roundedCornerBottomRight
                    result[1] = (this.bottomRight == null) ? null : this.bottomRight.getIntValue();
                    break;
                }
                case 75: { // roundedCornerBottomLeft
                    result[1] = (this.bottomLeft == null) ? null : this.bottomLeft.getIntValue();
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Uses topLeft as the marker that the corners exist and are not cleared, then returns true if
     * any corner's int value exceeds 0. For example, corners 0, 0, 0 and 4 give true, while all 0
     * give false.
     */
    public final boolean hasRoundedCorners() {
        return !disposed &&
                this.topLeft != null &&
                !this.topLeft.isCleared() &&
                (this.topLeft.getIntValue() > 0 ||
                        this.topRight.getIntValue() > 0 ||
                        this.bottomLeft.getIntValue() > 0 ||
                        this.bottomRight.getIntValue() > 0);
    }

    /**
     * Like the other corner getters, this returns null after dispose.
     */
    public final PropertyValue getTopLeft() {
        return this.topLeft;
    }

    public final PropertyValue getTopRight() {
        return this.topRight;
    }

    public final PropertyValue getBottomLeft() {
        return this.bottomLeft;
    }

    public final PropertyValue getBottomRight() {
        return this.bottomRight;
    }
}
