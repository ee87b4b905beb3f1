/*
 * Holds the width and color of each of a component's four border sides as PropertyValue objects,
 * built once from a JSON property map by create. After that, setAttribute and getAttribute read
 * and write single sides by numeric key id, and the ids handed to create (62–65 for widths, 67–70
 * for colors) are the ones those switches match. dispose clears every side and sets a flag after
 * which setAttribute does nothing and getAttribute returns null.
 */
package com.calreren.sdk.style;

import com.calreren.sdk.expression.ExpressionValues;
import com.calreren.sdk.scene.Component;
import com.calreren.sdk.media.CommonUtils;

public class BorderAttributes {
    /**
     * Width sides, set only by create and nulled by dispose, so the getters can return null once
     * the object is disposed.
     */
    private PropertyValue left;
    private PropertyValue top;
    private PropertyValue bottom;
    private PropertyValue right;
    /**
     * Color sides; create fills each with the string #000000 when the property map has no value
     * for it.
     */
    private PropertyValue colorTop;
    static {
        BorderAttributes.class.getSimpleName();
    }
    private PropertyValue colorBottom;
    private PropertyValue colorRight;
    private PropertyValue colorLeft;
    /**
     * Set once by dispose and never reset; it guards setAttribute and getAttribute.
     */
    private boolean disposed;

    public final PropertyValue getLeft() {
        return this.left;
    }

    public final PropertyValue getRight() {
        return this.right;
    }

    public final PropertyValue getTop() {
        return this.top;
    }

    public final PropertyValue getBottom() {
        return this.bottom;
    }

    public final PropertyValue getColorTop() {
        return this.colorTop;
    }

    public final PropertyValue getColorRight() {
        return this.colorRight;
    }

    public final PropertyValue getColorBottom() {
        return this.colorBottom;
    }

    public final PropertyValue getColorLeft() {
        return this.colorLeft;
    }

    /**
     * Each border key is looked up in props through ExpressionValues and wrapped by
     * PropertyValue.ofCoerced, falling back to Integer 0 for widths and #000000 for colors. The
     * last argument is the key id the value is later addressed by, so changing one here means
     * changing the matching switch case in setAttribute and getAttribute.
     */
    public static BorderAttributes create(Component component, org.json.simple.JSONObject props) {
        BorderAttributes result = new BorderAttributes();

        result.left = PropertyValue.ofCoerced(component, 4, ExpressionValues.getValue(props, "borderLeft"), Integer.valueOf(0), 62);
        result.top = PropertyValue.ofCoerced(component, 4, ExpressionValues.getValue(props, "borderTop"), Integer.valueOf(0), 63);
        result.right = PropertyValue.ofCoerced(component, 4, ExpressionValues.getValue(props, "borderRight"), Integer.valueOf(0), 64);
        result.bottom = PropertyValue.ofCoerced(component, 4, ExpressionValues.getValue(props, "borderBottom"), Integer.valueOf(0), 65);
        result.colorLeft = PropertyValue.ofCoerced(component, 6, ExpressionValues.getValue(props, "borderColorLeft"), "#000000", 67);
        result.colorTop = PropertyValue.ofCoerced(component, 6, ExpressionValues.getValue(props, "borderColorTop"), "#000000", 69);
        result.colorRight = PropertyValue.ofCoerced(component, 6, ExpressionValues.getValue(props, "borderColorRight"), "#000000", 68);
        result.colorBottom = PropertyValue.ofCoerced(component, 6, ExpressionValues.getValue(props, "borderColorBottom"), "#000000", 70);

        return result;
    }

    /**
     * Clears each PropertyValue before dropping the reference; a second call does nothing because
     * the disposed flag is checked first.
     */
    public final void dispose() {
        if ( ! this.disposed) {
            this.disposed = true;
            if (this.top != null) {
                this.top.clear();
                this.top = null;
            }
            if (this.left != null) {
                this.left.clear();
                this.left = null;
            }
            if (this.right != null) {
                this.right.clear();
                this.right = null;
            }
            if (this.bottom != null) {
                this.bottom.clear();
                this.bottom = null;
            }
            if (this.colorLeft != null) {
                this.colorLeft.clear();
                this.colorLeft = null;
            }
            if (this.colorRight != null) {
                this.colorRight.clear();
                this.colorRight = null;
            }
            if (this.colorTop != null) {
                this.colorTop.clear();
                this.colorTop = null;
            }
            if (this.colorBottom != null) {
                this.colorBottom.clear();
                this.colorBottom = null;
            }
        }
    }

    /**
     * Hands value unchanged to PropertyValue.update for the side addressed by keyId; ids outside
     * 61–70 match no case and are ignored, as is every call after dispose. The group cases test
     * only bottom or colorBottom for null, since create and dispose are the only code that sets or
     * clears the sides and they always handle all four together.
     */
    public final void setAttribute(int keyId, Object value) {
        if ( ! this.disposed) {
            // 61 sets all four border widths, 66 all four border colors
            switch (keyId) {
                case 61:
                    if (this.bottom != null) {
                        this.bottom.update(value);
                        this.left.update(value);
                        this.right.update(value);
                        this.top.update(value);
                    }
                    break;
                case 62:
                    if (this.left != null) {
                        this.left.update(value);
                    }
                    break;
                case 63:
                    if (this.top != null) {
                        this.top.update(value);
                    }
                    break;
                case 64:
                    if (this.right != null) {
                        this.right.update(value);
                    }
                    break;
                case 65:
                    if (this.bottom != null) {
                        this.bottom.update(value);
                    }
                    break;
                case 66:
                    if (this.colorBottom != null) {
                        this.colorBottom.update(value);
                        this.colorLeft.update(value);
                        this.colorRight.update(value);
                        this.colorTop.update(value);
                    }
                    break;
                case 67:
                    if (this.colorLeft != null) {
                        this.colorLeft.update(value);
                    }
                    break;
                case 68:
                    if (this.colorRight != null) {
                        this.colorRight.update(value);
                    }
                    break;
                case 69:
                    if (this.colorTop != null) {
                        this.colorTop.update(value);
                    }
                    break;
                case 70:
                    if (this.colorBottom != null) {
                        this.colorBottom.update(value);
                    }
                    break;
            }
        }

    }

    /**
     * Returns a two-slot array holding keyId and the current value, read through getIntValue for
     * widths and getRawValue for colors. Ids with no case, including the group ids 61 and 66, give
     * an array whose second slot is null, and after dispose the whole result is null.
     */
    public final Object[] getAttribute(int keyId) {
        if (this.disposed) {
            return null;
        }
        Object[] result = new Object[]{keyId, null};

        switch (keyId) {
            case 62:
                result[1] = this.left == null ? null : this.left.getIntValue();
                break;
            case 63:
                result[1] = this.top == null ? null : this.top.getIntValue();
                break;
            case 64:
                result[1] = this.right == null ? null : this.right.getIntValue();
                break;
            case 65:
                result[1] = this.bottom == null ? null : this.bottom.getIntValue();
                break;
            case 67:
                result[1] = this.colorLeft == null ? null : this.colorLeft.getRawValue();
                break;
            case 68:
                result[1] = this.colorRight == null ? null : this.colorRight.getRawValue();
                break;
            case 69:
                result[1] = this.colorTop == null ? null : this.colorTop.getRawValue();
                break;
            case 70:
                result[1] = this.colorBottom == null ? null : this.colorBottom.getRawValue();
                break;
        }
        return result;
    }

    /**
     * True when any side converts through CommonUtils.toInt to a value above 0, checked in the
     * order left, top, right, bottom and stopping at the first positive one; a side converting to
     * 0 or less counts as having no border.
     */
    public final boolean hasBorderWidth() {
        return (this.left != null && CommonUtils.toInt(this.left.getValueLazily()) > 0) || (CommonUtils.toInt(this.top.getValueLazily()) > 0) || (CommonUtils.toInt(this.right.getValueLazily()) > 0) || (CommonUtils.toInt(this.bottom.getValueLazily()) > 0);
    }
}
