/*
 * Holds a component's four per-side padding values as PropertyValue objects built from a JSON
 * attribute map, and lets them be changed, read and released. create builds them. The typed
 * setters store an int and then rerun the owning component's horizontal or vertical layout and its
 * auto size, while setValue only passes a raw value to update. getPropertyPair reports one side as
 * an id/value pair, and syncPaddingValues fills sides whose value is not yet set. dispose clears
 * every side, after which the setters, setValue, getPropertyPair and syncPaddingValues do nothing.
 */
package com.calreren.sdk.style;

import com.calreren.sdk.expression.ExpressionValues;
import com.calreren.sdk.media.Helpers;
import com.calreren.sdk.scene.Component;
import org.json.simple.JSONObject;

public class Padding {
    /**
     * Set once by dispose and never reset. Every setter, setValue, getPropertyPair and
     * syncPaddingValues checks it first, so a disposed object stays inert.
     */
    private boolean disposed;

    static {
        Padding.class.getSimpleName();
    }

    /**
     * Reads each side from attributes by name and tags it with the matching id from PropertyKeys:
     * paddingLeft 90, paddingTop 91, paddingRight 92, paddingBottom 93. The 4 passed for each is
     * the value type that PropertyKeys.getValueType returns for those ids. The fields are assigned
     * directly on the new instance, since the class has only the implicit constructor.
     */
    public static Padding create(Component component, JSONObject attributes) {
        final Padding padding = new Padding();

        padding.paddingLeft = PropertyValue.ofCoerced(
                component,
                4,
                ExpressionValues.getValue(attributes, "paddingLeft"),
                0,
                90);
        padding.paddingTop = PropertyValue.ofCoerced(
                component,
                4,
                ExpressionValues.getValue(attributes, "paddingTop"),
                0,
                91);
        padding.paddingRight = PropertyValue.ofCoerced(
                component,
                4,
                ExpressionValues.getValue(attributes, "paddingRight"),
                0,
                92);
        padding.paddingBottom = PropertyValue.ofCoerced(
                component,
                4,
                ExpressionValues.getValue(attributes, "paddingBottom"),
                0,
                93);
        return padding;
    }

    /**
     * One PropertyValue per side; each becomes null after dispose, so the getters then return
     * null.
     */
    private PropertyValue paddingLeft;
    private PropertyValue paddingTop;
    private PropertyValue paddingRight;
    private PropertyValue paddingBottom;

    /**
     * Clears and drops each side only on the first call; later calls return at once, so calling
     * dispose twice is harmless.
     */
    public final void dispose() {
        if (!disposed) {
            disposed = true;

            if (paddingTop != null) {
                paddingTop.clear();
                paddingTop = null;
            }
            if (paddingLeft != null) {
                paddingLeft.clear();
                paddingLeft = null;
            }
            if (paddingRight != null) {
                paddingRight.clear();
                paddingRight = null;
            }
            if (paddingBottom != null) {
                paddingBottom.clear();
                paddingBottom = null;
            }
        }
    }

    /**
     * Stores the value only when the side still exists and its node, taken as the owning
     * Component, is present and not destroyed. Horizontal layout is rerun after the value is
     * stored. Then, if the component's width PropertyValue is marked auto and its sizing mode is
     * not 5, the width is updated with null.
     */
    public final void setPaddingLeft(int value) {
        if (!disposed && paddingLeft != null) {
            Component scenelet = (Component) paddingLeft.node;
            if (scenelet != null && !scenelet.isDestroyed()) {
                paddingLeft.setInt(value);
                scenelet.updateHorizontalLayout();
                PropertyValue temp = scenelet.getDimensions().getWidth();
                if (temp != null && temp.auto) {
                    if (scenelet.getSizingMode() != 5) {
                        temp.update(null);
                    }
                }
            }
        }
    }

    /**
     * Routes a raw value by property id to one side's update, without the layout pass the typed
     * setters run; ids outside 89-93 are ignored. For padding (89) the same value goes to every
     * side, e.g. setValue(89, 8) updates left, top, right and bottom with 8.
     */
    public final void setValue(int widgetId, Object value) {
        if (!disposed) {
            switch (widgetId) {
                case 90: { // paddingLeft
                    if (this.paddingLeft != null) {
                        this.paddingLeft.update(value);
                    }
                    break;
                }
                case 91: { // paddingTop
                    if (this.paddingTop != null) {
                        this.paddingTop.update(value);
                    }
                    break;
                }
                case 92: { // paddingRight
                    if (this.paddingRight != null) {
                        this.paddingRight.update(value);
                    }
                    break;
                }
                case 93: { // paddingBottom
                    if (this.paddingBottom != null) {
                        this.paddingBottom.update(value);
                    }
                    break;
                }
                case 89: { // padding
                    if (this.paddingBottom != null) {
                        this.paddingBottom.update(value);
                        this.paddingLeft.update(value);
                        this.paddingRight.update(value);
                        this.paddingTop.update(value);
                    }
                    break;
                }
            }
        }
    }

    public final PropertyValue getPaddingLeft() {
        return this.paddingLeft;
    }

    /**
     * Same steps as setPaddingLeft on the vertical axis: after storing the value it reruns
     * vertical layout and updates an auto height with null, except in sizing mode 5.
     */
    public final void setPaddingTop(int value) {
        if (!disposed && paddingTop != null) {
            Component scenelet = (Component) paddingTop.node;
            if (scenelet != null && !scenelet.isDestroyed()) {
                paddingTop.setInt(value);
                scenelet.updateVerticalLayout();
                PropertyValue temp = scenelet.getDimensions().getHeight();
                if (temp != null && temp.auto) {
                    if (scenelet.getSizingMode() != 5) {
                        temp.update(null);
                    }
                }
            }
        }
    }

    public final PropertyValue getPaddingTop() {
        return this.paddingTop;
    }

    /**
     * Mirrors setPaddingLeft, including the horizontal layout pass and the auto-width update.
     */
    public final void setPaddingRight(int value) {
        if (!disposed && paddingRight != null) {
            Component scenelet = (Component) paddingRight.node;
            if (scenelet != null && !scenelet.isDestroyed()) {
                paddingRight.setInt(value);
                scenelet.updateHorizontalLayout();
                PropertyValue temp = scenelet.getDimensions().getWidth();
                if (temp != null && temp.auto) {
                    if (scenelet.getSizingMode() != 5) {
                        temp.update(null);
                    }
                }
            }
        }
    }

    public final PropertyValue getPaddingRight() {
        return this.paddingRight;
    }


    /**
     * Mirrors setPaddingTop: vertical layout pass, then the auto-height update when sizing mode is
     * not 5.
     */
    public final void setPaddingBottom(int value) {
        if (!disposed && paddingBottom != null) {
            Component scenelet = (Component) paddingBottom.node;
            if (scenelet != null && !scenelet.isDestroyed()) {
                paddingBottom.setInt(value);
                scenelet.updateVerticalLayout();
                PropertyValue temp = scenelet.getDimensions().getHeight();
                if (temp != null && temp.auto) {
                    if (scenelet.getSizingMode() != 5) {
                        temp.update(null);
                    }
                }
            }
        }
    }

    public final PropertyValue getPaddingBottom() {
        return this.paddingBottom;
    }

    /**
     * Returns null once disposed; otherwise a two-element array of the id and that side's int
     * value, e.g. [91, 12] for a top padding of 12. The aggregate id 89, any unknown id and a null
     * side all give the id with a null value.
     */
    public final Object[] getPropertyPair(int widgetId) {
        Object[] result = null;

        if (!disposed) {
            result = new Object[2];
            result[0] = widgetId;
            switch (widgetId) {
                case 90: { // paddingLeft
                    result[1] = (this.paddingLeft == null) ? null : this.paddingLeft.getIntValue();
                    break;
                }
                case 91: { // paddingTop
                    result[1] = (this.paddingTop == null) ? null : this.paddingTop.getIntValue();
                    break;
                }
                case 92: { // paddingRight
                    result[1] = (this.paddingRight == null) ? null : this.paddingRight.getIntValue();
                    break;
                }
                case 93: { // paddingBottom
                    result[1] = (this.paddingBottom == null) ? null : this.paddingBottom.getIntValue();
                    break;
                }
            }
        }

        return result;
    }

    /**
     * For each side whose current int value fails the Helpers.isSet check, resolves it again and stores
     * the result only if that result passes. The setters then fire the same padding-changed and
     * auto-size updates as a direct set.
     */
    public final void syncPaddingValues() {
        // Sides are handled left, top, right, bottom, each on its own, so a side that stays
        // unresolved does not stop the others.
        if (!disposed && this.paddingLeft != null && !Helpers.isSet(this.paddingLeft.getIntValue())) {
            final int computedIntValue = this.paddingLeft.resolveIntValue();
            if (Helpers.isSet(computedIntValue)) {
                this.setPaddingLeft(computedIntValue);
            }
        }

        if (!disposed && this.paddingTop != null && !Helpers.isSet(this.paddingTop.getIntValue())) {
            final int computedIntValue = this.paddingTop.resolveIntValue();
            if (Helpers.isSet(computedIntValue)) {
                this.setPaddingTop(computedIntValue);
            }
        }

        if (!disposed && this.paddingRight != null && !Helpers.isSet(this.paddingRight.getIntValue())) {
            final int computedIntValue = this.paddingRight.resolveIntValue();
            if (Helpers.isSet(computedIntValue)) {
                this.setPaddingRight(computedIntValue);
            }
        }

        if (!disposed && this.paddingBottom != null && !Helpers.isSet(this.paddingBottom.getIntValue())) {
            final int computedIntValue = this.paddingBottom.resolveIntValue();
            if (Helpers.isSet(computedIntValue)) {
                this.setPaddingBottom(computedIntValue);
            }
        }
    }
}
