/*
 * Turns a component's left, top, width and height properties into PropertyValue objects, each
 * either a constant or an expression string written against env or parent size, margins and
 * padding. create builds all four and, for auto or proportional sizes, makes the component observe
 * its own attributes so the size is re-evaluated. resolveAll evaluates each expression and passes
 * the numbers to the apply methods, which clamp to 0, store the value, refresh horizontal or
 * vertical layout and fire a change only when the value changed. resolveSize and restoreSize pin
 * the size to 0 and later bring back the saved size.
 */
package com.calreren.sdk.style;

import com.calreren.sdk.expression.ExpressionEvaluator;
import com.calreren.sdk.expression.ExpressionValues;
import com.calreren.sdk.scene.Component;
import com.calreren.sdk.scene.TextComponent;
import com.calreren.sdk.media.CommonUtils;
import com.calreren.sdk.media.Helpers;
import com.calreren.sdk.media.StringUtils;

public class PositionAttributes {
    static {
        PositionAttributes.class.getSimpleName();
    }
    private PropertyValue left;
    private PropertyValue width;
    private PropertyValue top;
    private PropertyValue height;
    /**
     * Set once by dispose; it makes setAttribute, getAttribute, resolveSize and restoreSize stop
     * working.
     */
    private boolean disposed;
    /**
     * Holds the width captured by resolveSize and read back by restoreSize; savedTop does the same
     * for the height. Both stay 0 until resolveSize runs.
     */
    private int savedLeft;
    private int savedTop;

    public final PropertyValue getLeft() {
        return this.left;
    }

    public final PropertyValue getWidth() {
        return this.width;
    }

    public final PropertyValue getTop() {
        return this.top;
    }

    public final PropertyValue getHeight() {
        return this.height;
    }

    public final int getSavedLeft() {
        return this.savedLeft;
    }

    public final int getSavedTop() {
        return this.savedTop;
    }

    /**
     * Builds the values in the order left, top, width, height, then rewrites each non-constant
     * expression into a formula. The key ids passed along (80 left, 81 top, 82 width, 83 height)
     * are the ones setAttribute, getAttribute and the evaluator use.
     */
    public static PositionAttributes create(Component component, org.json.simple.JSONObject props) {
        PositionAttributes result = new PositionAttributes();
        Object value = ExpressionValues.getValue(props, "left");
        PropertyValue val;

        // A string stays an expression when it is a dimension value or one of the keywords left,
        // right or center, compared through textEquals with false as third argument. Any other
        // value is tried as an int and becomes a constant when Helpers.isSet accepts it, otherwise
        // the expression falls back to the text left.
        if (value != null) {
            if (value instanceof String) {
                String s = (String) value;
                if (StringUtils.isDimensionValue(s, 80) || Helpers.textEquals(s, "left", false) || Helpers.textEquals(s, "right", false) || Helpers.textEquals(s, "center", false)) {
                    val = PropertyValue.ofExpression(component, 4, s, 80);
                } else {
                    int intVal = ExpressionValues.getIntOrMinValue(props, "left");
                    if (Helpers.isSet(intVal)) {
                        val = PropertyValue.ofValue(component, 4, Integer.valueOf(intVal), 80);
                    } else {
                        val = PropertyValue.ofExpression(component, 4, "left", 80);
                    }
                }
            } else {
                int intVal = ExpressionValues.getIntOrMinValue(props, "left");
                if (Helpers.isSet(intVal)) {
                    val = PropertyValue.ofValue(component, 4, Integer.valueOf(intVal), 80);
                } else {
                    val = PropertyValue.ofExpression(component, 4, "left", 80);
                }
            }
        } else {
            val = PropertyValue.ofExpression(component, 4, "left", 80);
        }
        result.left = val;
        // Only expression-based values are rewritten: the keyword or percent flags on the
        // PropertyValue choose the formula, and isEnv picks env.width for a root component and
        // parent.innerWidth for every other one.
        if ((!result.left.constant) && StringUtils.isNotEmpty(result.left.expression)) {
            String str = result.left.expression == null? "" : StringUtils.stripCaretPrefix(result.left.expression);
            boolean isEnv = ((Component) result.left.node).isRoot();
            if (result.left.left) {
                str = "marginLeft";
            } else if (result.left.center) {
                // Centers the outer box: with parent.innerWidth 300 and outerWidth 100 the formula
                // yields (300-100)/2 = 150, plus marginLeft.
                str = "(" + (isEnv ? "env" : "parent") + "." + (isEnv ? "width" : "innerWidth") + "-outerWidth" + ")/2 + marginLeft";
            } else if (result.left.right) {
                // Right-aligns by subtracting the component's own width and its right margin from
                // the container width, e.g. 300 - 80 - 10 = 210.
                str = (isEnv ? "env" : "parent") + "." + (isEnv ? "width" : "innerWidth") + "-width" + "-marginRight";
            } else if (result.left.percent) {
                // The stripped expression is parsed as an int and divided by 100, so a value
                // parsing to 25 gives 0.25 and the text (parent.innerWidth*0.25) + marginLeft.
                float num = StringUtils.parseIntWithoutSuffix(str) / 100.0f;
                str = "(" + (isEnv ? "env" : "parent") + "." + (isEnv ? "width" : "innerWidth") + "*" + num + ") + marginLeft";
            }
            // When no flag matches, the expression becomes the original text with its caret prefix
            // stripped.
            result.left.expression = str;
        }
        // Top mirrors left with the keywords top, bottom and middle, key id 81, and heights in
        // place of widths.
        value = ExpressionValues.getValue(props, "top");

        if (value != null) {
            if (value instanceof String) {
                String s = (String) value;
                if (StringUtils.isDimensionValue(s, 81) || Helpers.textEquals(s, "top", false) || Helpers.textEquals(s, "bottom", false) || Helpers.textEquals(s, "middle", false)) {
                    val = PropertyValue.ofExpression(component, 4, s, 81);
                } else {
                    int intVal = ExpressionValues.getIntOrMinValue(props, "top");
                    if (Helpers.isSet(intVal)) {
                        val = PropertyValue.ofValue(component, 4, Integer.valueOf(intVal), 81);
                    } else {
                        val = PropertyValue.ofExpression(component, 4, "top", 81);
                    }
                }
            } else {
                int intVal = ExpressionValues.getIntOrMinValue(props, "top");
                if (Helpers.isSet(intVal)) {
                    val = PropertyValue.ofValue(component, 4, Integer.valueOf(intVal), 81);
                } else {
                    val = PropertyValue.ofExpression(component, 4, "top", 81);
                }
            }
        } else {
            val = PropertyValue.ofExpression(component, 4, "top", 81);
        }
        result.top = val;
        if ((!result.top.constant) && StringUtils.isNotEmpty(result.top.expression)) {
            String str = result.top.expression == null ? "" : StringUtils.stripCaretPrefix(result.top.expression);
            boolean isEnv = ((Component) result.top.node).isRoot();
            if (result.top.top) {
                str = "marginTop";
            } else if (result.top.middle) {
                // Example: parent.innerHeight 400 and outerHeight 100 give (400-100)/2 = 150
                // before marginTop is added.
                str = "(" + (isEnv ? "env" : "parent") + "." + (isEnv ? "height" : "innerHeight") + "-outerHeight" + ")/2 +marginTop";
            } else if (result.top.bottom) {
                str = (isEnv ? "env" : "parent") + "." + (isEnv ? "height" : "innerHeight") + "-height" + "-marginBottom";
            } else if (result.top.percent) {
                // A value parsing to 50 yields 0.5 and the text (parent.innerHeight*0.5) +
                // marginTop.
                float num = StringUtils.parseIntWithoutSuffix(str) / 100.0f;
                str = "(" + (isEnv ? "env" : "parent") + "." + (isEnv ? "height" : "innerHeight") + "*" + num + ") + marginTop";
            }
            result.top.expression = str;
        }
        // A given width is coerced with Integer.MIN_VALUE as its default; without one the width
        // becomes the expression auto, and enabled is set for every component type except 1, 11,
        // 12 and 13, which is what isAutoSized later reports.
        value = ExpressionValues.getValue(props, "width");

        if (value != null) {
            val = PropertyValue.ofCoerced(component, 4, value, Integer.MIN_VALUE, 82);
        } else {
            val = PropertyValue.ofExpression(component, 4, "auto", 82);
            int type = component.getComponentType();
            if (type != 1 && type != 11 && type != 12 && type != 13) {
                val.enabled = true;
            }
        }
        result.width = val;
        if ((!result.width.constant) && StringUtils.isNotEmpty(result.width.expression)) {
            String str = result.width.expression == null ? "" : StringUtils.stripCaretPrefix(result.width.expression);
            Component topLevel = (Component) result.width.node;
            boolean isEnv = topLevel.isRoot();
            int compType = topLevel.getComponentType();
            // Auto widths depend on the type: 5 uses naturalWidth, 1 twice the sum of radius and
            // thickness, 11 the text width plus horizontal padding, and every other type its
            // widest child extent plus padding. These ids are the ones ViewTypes assigns to image,
            // annulus and text.
            if (result.width.auto) {
                switch (compType) {
                    case 5:
                        str = "naturalWidth";
                        break;
                    case 1:
                        str = "2 * (radius + thickness)";
                        break;
                    case 11:
                        str = "paddingLeft + paddingRight + textWidth";
                        break;
                    default:
                        str = "paddingLeft + paddingRight + maxChildExtentX";
                        break;
                }
            } else if (result.width.proportional) {
                // Width follows height through the aspect ratio: height 200 with
                // naturalAspectRatio 1.5 gives 300.
                str = "height*naturalAspectRatio";
            } else if (result.width.percent) {
                float num = StringUtils.parseIntWithoutSuffix(str) / 100.0f;
                // Percentage widths subtract both horizontal margins, so 50 of an innerWidth of
                // 400 with margins of 10 gives 200 - 20 = 180.
                str = "(" + (isEnv ? "env" : "parent") + "." + (isEnv ? "width" : "innerWidth") + "*" + num + ")-marginLeft" + "-marginRight";
            }
            // Observer registration reads only the auto and proportional flags, so it can run
            // before the expression text is replaced.
            result.updateWidthObservers();
            result.width.expression = str;
        }
        // Height is built like width under key id 83; its auto formula adds a case for types 12
        // and 13 using editTextHeight.
        value = ExpressionValues.getValue(props, "height");
        if (value != null) {
            val = PropertyValue.ofCoerced(component, 4, value, Integer.MIN_VALUE, 83);
        } else {
            val = PropertyValue.ofExpression(component, 4, "auto", 83);
            int type = component.getComponentType();

            if (type != 1 && type != 11 && type != 12 && type != 13) {
                val.enabled = true;
            }
        }
        result.height = val;
        if ((!result.height.constant) && StringUtils.isNotEmpty(result.height.expression)) {
            String str = result.height.expression == null ? "" : StringUtils.stripCaretPrefix(result.height.expression);;
            Component topLevel = (Component) result.height.node;
            boolean isEnv = topLevel.isRoot();
            int type = topLevel.getComponentType();
            if (result.height.auto) {
                switch (type) {
                    case 5:
                        str = "naturalHeight";
                        break;
                    case 1:
                        str = "2 * (radius + thickness)";
                        break;
                    case 11:
                        str = "paddingTop+paddingBottom+textHeight";
                        break;
                    case 12:
                    case 13:
                        str = "paddingTop+paddingBottom+editTextHeight";
                        break;
                    default:
                        str = "paddingTop+paddingBottom+maxChildExtentY";
                        break;
                }
            } else if (result.height.proportional) {
                // The inverse of the proportional width: width 300 with naturalAspectRatio 1.5
                // gives height 200.
                str = "width/naturalAspectRatio";
            } else if (result.height.percent) {
                float num = StringUtils.parseIntWithoutSuffix(str) / 100.0f;
                str = "(" + (isEnv ? "env" : "parent") + "." + (isEnv ? "height" : "innerHeight") + "*" + num + ")-marginTop" + "-marginBottom";
            }
            result.updateHeightObservers();
            result.height.expression = str;
        }
        return result;
    }

    // Re-evaluates the width (82) when an attribute its auto or proportional expression depends on changes.
    private void updateWidthObservers() {
        // Runs only while width exists, is not cleared and has a node. The component observes
        // itself: for an auto width, attribute 143 for type 5, 154 for type 11 and 100 for any
        // other type feed width 82; for a proportional width only type 5 registers, on 145.
        // applyWidth calls this again after each update.
        if (this.width != null && (! this.width.isCleared()) && this.width.node != null) {
            Component topLevel = (Component) this.width.node;
            int type = topLevel.getComponentType();
            if (this.width.auto) {
                switch (type) {
                    case 5:
                        topLevel.addObserverForAttribute(143, topLevel, 82);
                        break;
                    case 11:
                        topLevel.addObserverForAttribute(154, topLevel, 82);
                        break;
                    default:
                        topLevel.addObserverForAttribute(100, topLevel, 82);
                        break;
                }
            } else if (this.width.proportional) {
                switch (type) {
                    case 5:
                        topLevel.addObserverForAttribute(145, topLevel, 82);
                }
            }
        }
    }

    // Re-evaluates the height (83) when an attribute its auto or proportional expression depends on changes.
    private void updateHeightObservers() {
        // Uses the same guards as the width version; auto heights of types 11, 12 and 13 also
        // observe width 82, and a proportional height of type 5 watches 145, the attribute the
        // proportional width watches.
        if (this.height != null && !this.height.isCleared() && this.height.node != null) {
            Component topLevel = (Component) this.height.node;
            int type = topLevel.getComponentType();

            if (this.height.auto) {
                switch (type) {
                    case 5:
                        topLevel.addObserverForAttribute(144, topLevel, 83);
                        break;
                    case 12:
                    case 13:
                        topLevel.addObserverForAttribute(130, topLevel, 83);
                        topLevel.addObserverForAttribute(82, topLevel, 83);
                        break;
                    case 11:
                        topLevel.addObserverForAttribute(155, topLevel, 83);
                        topLevel.addObserverForAttribute(82, topLevel, 83);
                        break;
                    default:
                        topLevel.addObserverForAttribute(101, topLevel, 83);
                }
            } else if (this.height.proportional) {
                switch (type) {
                    case 5:
                        topLevel.addObserverForAttribute(145, topLevel, 83);
                        break;
                }
            }
        }
    }

    /**
     * Forwards value to PropertyValue.update for the single addressed value; unknown ids and calls
     * after dispose do nothing, and nothing here triggers layout.
     */
    public final void setAttribute(int keyId, Object value) {
        if (!this.disposed) {
            // 80: left, 81: top, 82: width, 83: height
            switch (keyId) {
                case 80:
                    if (this.left != null) {
                        this.left.update(value);
                    }
                    break;
                case 82:
                    if (this.width != null) {
                        this.width.update(value);
                    }
                    break;
                case 81:
                    if (this.top != null) {
                        this.top.update(value);
                    }
                    break;
                case 83:
                    if (this.height != null) {
                        this.height.update(value);
                    }
                    break;
            }
        }
    }

    /**
     * Returns {keyId, value} read through getIntValue for ids 80–83, {keyId, null} for any other
     * id or a missing value, and null after dispose.
     */
    public final Object[] getAttribute(int keyId) {
        if (this.disposed) {
            return null;
        }
        Object[] result = new Object[] { keyId, null };
        switch (keyId) {
            case 81:
                result[1] = this.top == null? null : this.top.getIntValue();
                break;
            case 80:
                result[1] = this.left == null ? null : this.left.getIntValue();
                break;
            case 82:
                result[1] = this.width == null? null : this.width.getIntValue();
                break;
            case 83:
                result[1] = this.height == null? null : this.height.getIntValue();
                break;
        }
        return result;
    }

    /**
     * Pins the size to zero: the current lazily read value is saved, setConstant(true) is called
     * on the PropertyValue, and applyWidth or applyHeight writes 0. A mode does nothing unless
     * every value it touches exists and is not cleared, and modes other than 0, 1 and 2 are
     * ignored.
     */
    public final void resolveSize(int mode) {
        if (!this.disposed) {
            // 0: width and height, 1: width only, 2: height only
            switch (mode) {
                case 0:
                    if (this.width != null && !this.width.isCleared() && this.height != null && !this.height.isCleared()) {
                        this.savedLeft = CommonUtils.toInt(this.width.getValueLazily());
                        this.savedTop = CommonUtils.toInt(this.height.getValueLazily());
                        this.width.setConstant(true);
                        this.height.setConstant(true);
                        this.applyWidth(0);
                        this.applyHeight(0);
                    }
                    break;
                case 1:
                    if (this.width != null && !this.width.isCleared()) {
                        this.savedLeft = CommonUtils.toInt(this.width.getValueLazily());
                        this.width.setConstant(true);
                        this.applyWidth(0);
                    }
                    break;
                case 2:
                    if (this.height != null && !this.height.isCleared()) {
                        this.savedTop = CommonUtils.toInt(this.height.getValueLazily());
                        this.height.setConstant(true);
                        this.applyHeight(0);
                    }
                    break;
            }
        }
    }

    /**
     * Undoes resolveSize: a saved value above 0 is used, otherwise the value's current getValue
     * result, then setConstant(false) and the apply method write it back. Example: after
     * resolveSize(1) saved 120, restoreSize(4) applies width 120, while a saved 0 falls back to
     * the width's own value. The saved fields are not reset, so a later restore reuses them.
     */
    public final void restoreSize(int mode) {
        if (!this.disposed) {
            int width, height;

            // 3: width and height, 4: width only, 5: height only
            switch (mode) {
                case 4:
                    if (this.width != null && !this.width.isCleared()) {
                        width = this.savedLeft > 0 ? this.savedLeft : CommonUtils.toInt(this.width.getValue());
                        this.width.setConstant(false);
                        this.applyWidth(width);
                    }
                    break;
                case 5:
                    if (this.height != null && !this.height.isCleared()) {
                        height = this.savedTop > 0 ? this.savedTop : CommonUtils.toInt(this.height.getValue());
                        this.height.setConstant(false);
                        this.applyHeight(height);
                    }
                    break;
                case 3:
                    if (this.width != null && (!this.width.isCleared()) && this.height != null && (!this.height.isCleared())) {
                        width = (this.savedLeft > 0) ? this.savedLeft : CommonUtils.toInt(this.width.getValue());
                        height = (this.savedTop > 0) ? this.savedTop : CommonUtils.toInt(this.height.getValue());
                        this.width.setConstant(false);
                        this.height.setConstant(false);
                        this.applyWidth(width);
                        this.applyHeight(height);
                    }
                    break;
            }
        }
    }

    /**
     * Clamps to 0 or more, so -15 becomes 0, and returns early when the node is missing or
     * destroyed. Horizontal layout is refreshed even when updateInt reports no change, but
     * fireChanged runs only on a change.
     */
    public final void applyLeft(int left) {
        if (this.left != null && (! this.left.isCleared())) {
            Component topLevel = (Component) this.left.node;
            if ((topLevel == null || topLevel.isDestroyed())) {
                return;
            }
            boolean changed = this.left.updateInt(Math.max(0, left));
            topLevel.updateHorizontalLayout();
            if (changed) {
                this.left.fireChanged();
            }
        }
    }

    /**
     * Works like applyLeft for the top value and drives vertical layout instead.
     */
    public final void applyTop(int top) {
        if (this.top != null && (!this.top.isCleared())) {
            Component topLevel = (Component) this.top.node;
            if (topLevel == null || topLevel.isDestroyed()) {
                return;
            }

            boolean changed = this.top.updateInt(Math.max(0, top));
            topLevel.updateVerticalLayout();

            if (changed) {
                this.top.fireChanged();
            }
        }
    }

    public final void applyWidth(int width) {
        if (this.width != null && !this.width.isCleared()) {
            Component topLevel = (Component) this.width.node;
            if (topLevel == null || topLevel.isDestroyed()) {
                return;
            }
            // Negative widths are clamped to 0.
            boolean changed = this.width.updateInt(Math.max(0, width));
            topLevel.updateHorizontalLayout();

            if (changed) {
                // A type 11 node is cast to TextComponent and re-resolves its background color
                // with false after a width change, before fireChanged.
                if (topLevel.getComponentType() == 11) {
                    TextComponent textComponent = (TextComponent) topLevel;
                    textComponent.resolveBackgroundColor(false);
                }
                this.width.fireChanged();
            }
            // Observers are registered again after every width application, whether the value
            // changed or not.
            this.updateWidthObservers();
        }
    }

    /**
     * True when both values exist and either one has enabled set, which create does for a missing
     * width or height on types other than 1, 11, 12 and 13.
     */
    public final boolean isAutoSized() {
        return this.width != null && this.height != null && (this.width.enabled || this.height.enabled);
    }

    public final void applyHeight(int height) {
        if (this.height != null && !this.height.isCleared()) {
            Component topLevel = (Component) this.height.node;
            if (topLevel == null || topLevel.isDestroyed()) {
                return;
            }

            boolean changed = this.height.updateInt(Math.max(0, height));
            this.height.setInt(Math.max(0, height));

            topLevel.updateVerticalLayout();

            if (changed) {
                this.height.fireChanged();
            }
            this.updateHeightObservers();
        }
    }

    /**
     * Clears and drops all four values once; afterwards the apply and resolve methods find null
     * values and skip them.
     */
    public final void dispose() {
        if (!this.disposed) {
            this.disposed = true;
            if (this.top != null) {
                this.top.clear();
                this.top = null;
            }
            if (this.left != null) {
                this.left.clear();
                this.left = null;
            }
            if (this.width != null) {
                this.width.clear();
                this.width = null;
            }
            if (this.height != null) {
                this.height.clear();
                this.height = null;
            }
        }
    }

    /**
     * Resolves left, top, width and height in that order. A constant is applied from its stored
     * value; an expression is evaluated against its node with its key id and the PropertyKeys
     * value type, and a null or unset result leaves the current value as it is.
     */
    public final void resolveAll() {
        if (this.left != null && !this.left.isCleared()) {
            if (this.left.constant) {
                this.applyLeft(CommonUtils.toInt(this.left.getValueLazily()));
            } else {
                Object result = ExpressionEvaluator.evaluate((Component) this.left.node, this.left.expression, 80, PropertyKeys.getValueType(80));
                if (result != null) {
                    int leftValue = CommonUtils.toInt(result);
                    if (Helpers.isSet(leftValue)) {
                        this.applyLeft(leftValue);
                    }
                }
            }
        }
        if (this.top != null) {
            if (!this.top.isCleared()) {
                if (this.top.constant) {
                    this.applyTop(CommonUtils.toInt(this.top.getValueLazily()));
                } else {
                    Object result = ExpressionEvaluator.evaluate((Component) this.top.node, this.top.expression, 81, PropertyKeys.getValueType(81));
                    if (result != null) {
                        int topValue = CommonUtils.toInt(result);

                        if (Helpers.isSet(topValue)) {
                            this.applyTop(topValue);
                        }
                    }
                }
            }
        }
        if (this.width != null && !this.width.isCleared()) {
            if (this.width.constant) {
                this.applyWidth(this.width.getIntValue());
            } else {
                Object result = ExpressionEvaluator.evaluate((Component) this.width.node, this.width.expression, 82, PropertyKeys.getValueType(82));
                if (result != null) {
                    // Width and height results are clamped to 0 before the isSet test, so an
                    // evaluated -40 becomes 0.
                    int widthValue = Math.max(CommonUtils.toInt(result), 0);
                    if (Helpers.isSet(widthValue)) {
                        this.applyWidth(widthValue);
                    }
                }
            }
        }
        if (this.height != null) {
            if (!this.height.isCleared()) {
                if (this.height.constant) {
                    this.applyHeight(this.height.getIntValue());
                } else {
                    Object result = ExpressionEvaluator.evaluate((Component) this.height.node, this.height.expression, 83, PropertyKeys.getValueType(83));
                    if (result != null) {
                        int height = Math.max(CommonUtils.toInt(result), 0);

                        if (Helpers.isSet(height)) {
                            this.applyHeight(height);
                        }
                    }
                }
            }
        }

    }

}
