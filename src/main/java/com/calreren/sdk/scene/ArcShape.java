/*
 * Holds the styling of an arc shown by a scene component. Each attribute is read from the props
 * JSON into a PropertyValue under a numeric key from 171 to 178, and typed getters convert the
 * current value, falling back to a fixed default when the property is absent or unset. setProperty
 * and getProperty route keyed writes and reads to these properties and pass unknown keys to
 * Component. Radius and thickness together decide the layout size, so applyRadius and
 * applyThickness each combine the incoming value with the other stored one. destroy releases all
 * eight properties, after which every getter returns its default.
 */
package com.calreren.sdk.scene;

import com.calreren.sdk.expression.ExpressionValues;
import com.calreren.sdk.media.CommonUtils;
import com.calreren.sdk.media.Helpers;
import com.calreren.sdk.style.PropertyKeys;
import com.calreren.sdk.style.PropertyValue;
import com.calreren.sdk.ui.animation.ViewTransitioner;

import org.json.simple.JSONObject;

public class ArcShape extends Component {
    private final static String TAG = ArcShape.class.getSimpleName();

    /**
     * The eight property fields are filled by create and set to null by destroy; every reader
     * checks for null, so calls after destroy fall back to defaults or do nothing.
     */
    private PropertyValue animateChanges;
    private PropertyValue arcProperty;
    private PropertyValue colorProperty;
    private PropertyValue endCapRoundingProperty;
    private PropertyValue radiusProperty;
    private PropertyValue startAngleProperty;
    private PropertyValue startCapRoundingProperty;
    private PropertyValue thicknessProperty;

    /**
     * Runs Component.create first so the shared component state exists before the arc properties
     * are attached to it; each property is coerced to the value type registered for its key, with
     * the given fallback of 0, black, false, or null where the getter supplies its own default.
     */
    static ArcShape create(SceneState state, boolean reset, JSONObject props) {
        ArcShape result = (ArcShape) Component.create(new ArcShape(), state, reset, props);
        result.animateChanges = PropertyValue.ofCoerced(result, PropertyKeys.getValueType(171), ExpressionValues.getValue(props, "animateChanges"), 0, 171);
        result.arcProperty = PropertyValue.ofCoerced(result, PropertyKeys.getValueType(172), ExpressionValues.getValue(props, "arc"), null, 172);
        result.colorProperty = PropertyValue.ofCoerced(result, PropertyKeys.getValueType(173), ExpressionValues.getValue(props, "color"), "#000000", 173);
        result.endCapRoundingProperty = PropertyValue.ofCoerced(result, PropertyKeys.getValueType(174), ExpressionValues.getValue(props, "endCapRounding"), false, 174);
        result.radiusProperty = PropertyValue.ofCoerced(result, PropertyKeys.getValueType(175), ExpressionValues.getValue(props, "radius"), null, 175);
        result.startAngleProperty = PropertyValue.ofCoerced(result, PropertyKeys.getValueType(176), ExpressionValues.getValue(props, "startAngle"), null, 176);
        result.startCapRoundingProperty = PropertyValue.ofCoerced(result, PropertyKeys.getValueType(177), ExpressionValues.getValue(props, "startCapRounding"), false, 177);
        result.thicknessProperty = PropertyValue.ofCoerced(result, PropertyKeys.getValueType(178), ExpressionValues.getValue(props, "thickness"), null, 178);
        return result;
    }

    /**
     * Gives 0.0 once destroyed or when the property was never created.
     */
    public final double getAnimateChanges(){ return animateChanges!=null? CommonUtils.toDouble(animateChanges.getValueLazily()): 0.0; }

    /**
     * The stored value is used only when Helpers.isSet accepts the converted double; otherwise the
     * arc is a full 360-degree sweep.
     */
    public final double getArc(){
        if (this.arcProperty != null) {
            double value = CommonUtils.toDouble(this.arcProperty.getValueLazily());
            if (Helpers.isSet(value)) {
                return value;
            }
        }
        return 360.0;
    }

    public final PropertyValue getArcProperty() {
        return this.arcProperty;
    }

    /**
     * Sizes the layout as a square whose side is the outer diameter, (radius + thickness) * 2
     * truncated to int; radius 11 with the default thickness 5 gives 32. Nothing happens when
     * destroyed, when the radius property is missing or when value is null, and this method
     * changes only the layout, not the stored radius.
     */
    public final void applyRadius(Object value) {
        if (!this.isDestroyed && this.radiusProperty != null && value != null) {
            int sides = (int) ((CommonUtils.toDouble(value) + this.getThickness()) * 2.0);
            if (this.layout != null) {
                this.layout.applyWidth(sides);
                this.layout.applyHeight(sides);
            }
        }
    }

    /**
     * Default radius is 11 when the property is missing or Helpers.isSet rejects its value.
     */
    public final double getRadius(){
        if (radiusProperty != null) {
            double value = CommonUtils.toDouble(radiusProperty.getValueLazily());
            if (Helpers.isSet(value)) {
                return value;
            }
        }
        return 11.0;
    }

    public final PropertyValue getRadiusProperty() {
        return this.radiusProperty;
    }

    /**
     * Assigns and tests in one condition; a missing or unset value gives an angle of 0.0.
     */
    public final double getStartAngle(){
        double dv;
        if (startAngleProperty!=null && Helpers.isSet(dv = CommonUtils.toDouble(startAngleProperty.getValueLazily()))) {
            return dv;
        }
        return 0.0;
    }

    public final PropertyValue getStartAngleProperty() {
        return this.startAngleProperty;
    }

    /**
     * Default thickness is 5; applyRadius reads this value, so it also shapes the layout size.
     */
    public final double getThickness(){
        if (thicknessProperty != null) {
            double value = CommonUtils.toDouble(thicknessProperty.getValueLazily());
            if (Helpers.isSet(value)) {
                return value;
            }
        }
        return 5.0;
    }

    public final PropertyValue getThicknessProperty() {
        return this.thicknessProperty;
    }

    /**
     * Unlike the numeric getters there is no isSet check: any stored value is converted to a
     * string, and only a missing property gives black.
     */
    public final String getColor(){
        return colorProperty!=null? CommonUtils.toStringValue(colorProperty.getValueLazily()) : "#000000";
    }

    /**
     * false when the property is missing, as after destroy.
     */
    public final boolean isEndCapRounding(){
        return this.endCapRoundingProperty!=null? CommonUtils.toBoolean(this.endCapRoundingProperty.getValueLazily()) : false;
    }

    public final boolean isStartCapRounding(){
        return this.startCapRoundingProperty!=null? CommonUtils.toBoolean(this.startCapRoundingProperty.getValueLazily()) : false;
    }

    /**
     * Mirror of applyRadius with the incoming value as thickness and the stored radius; radius 11
     * with thickness 3 gives (11 + 3) * 2 = 28.
     */
    public final void applyThickness(Object paramObject) {
        if ((!this.isDestroyed) && (this.thicknessProperty != null) && (paramObject != null)) {
            int i = (int) ((this.getRadius() + CommonUtils.toDouble(paramObject)) * 2.0D);
            if (this.layout != null) {
                this.layout.applyWidth(i);
                this.layout.applyHeight(i);
            }
        }
    }

    /**
     * Applies a keyed update; the whole call is ignored once destroyed, and a key whose property
     * is missing is dropped without error.
     */
    final void setProperty(int key, Object value) {
        if (!isDestroyed) {
            switch (key) {
                case 171: {
                    if (animateChanges != null) {
                        animateChanges.update(value);
                    }
                    break;
                }
                // Arc and start angle are not written directly but handed to ViewTransitioner as
                // doubles to animate, and only when both properties exist, so a shape lacking
                // either one ignores changes to both keys.
                case 172: {
                    if ((arcProperty != null && startAngleProperty != null)) {
                        new ViewTransitioner().animateActivityProperty(this, key, CommonUtils.toDouble(value));
                    }
                    break;
                }
                case 173: {
                    if (colorProperty != null) {
                        colorProperty.update(value);
                    }
                    break;
                }
                case 174: {
                    if (endCapRoundingProperty != null) {
                        endCapRoundingProperty.update(value);
                    }
                    break;
                }
                case 175: {
                    if (radiusProperty != null) {
                        radiusProperty.update(value);
                    }
                    break;
                }
                case 176: {
                    if ((arcProperty != null && startAngleProperty != null)) {
                        new ViewTransitioner().animateActivityProperty(this, key, CommonUtils.toDouble(value));
                    }
                    break;
                }
                case 177: {
                    if (startCapRoundingProperty != null) {
                        startCapRoundingProperty.update(value);
                    }
                    break;
                }
                case 178: {
                    if (thicknessProperty != null) {
                        thicknessProperty.update(value);
                    }
                    break;
                }
                // Keys outside 171 to 178 belong to Component.
                default: {
                    super.setComponentProperty(key, value);
                    break;
                }
            }
        }
    }

    /**
     * Returns a pair of the key and its current value, or null once destroyed; for unknown keys
     * the pair built here is replaced by whatever Component reports.
     */
    public final Object[] getProperty(int key) {
        Object[] animateChangesProp = null;
        if (!isDestroyed) {
            animateChangesProp = new Object[2];
            animateChangesProp[0] = key;
            switch (key) {
                case 171:
                    // Values come through the getters, so absent properties report their defaults
                    // rather than null.
                    animateChangesProp[1] = getAnimateChanges();
                    break;
                case 172:
                    animateChangesProp[1] = getArc();
                    break;
                case 173:
                    animateChangesProp[1] = getColor();
                    break;
                case 174:
                    animateChangesProp[1] = isEndCapRounding();
                    break;
                case 175:
                    animateChangesProp[1] = getRadius();
                    break;
                case 176:
                    animateChangesProp[1] = getStartAngle();
                    break;
                case 177:
                    animateChangesProp[1] = isStartCapRounding();
                    break;
                case 178:
                    animateChangesProp[1] = getThickness();
                    break;
                default:
                    animateChangesProp = super.getComponentProperty(key);
            }
        }
        return animateChangesProp;
    }

    /**
     * Component.destroy runs before the arc properties are released; the isDestroyed check skips
     * all work on an already destroyed shape, and synchronized serializes concurrent calls on the
     * same instance.
     */
    @Override
    public synchronized void destroy() {
        if (!isDestroyed) {
            super.destroy();
            if (animateChanges != null) {
                animateChanges.clear();
                animateChanges = null;
            }

            if (arcProperty != null) {
                arcProperty.clear();
                arcProperty = null;
            }

            if (colorProperty != null) {
                colorProperty.clear();
                colorProperty = null;
            }

            if (endCapRoundingProperty != null) {
                endCapRoundingProperty.clear();
                endCapRoundingProperty = null;
            }


            if (radiusProperty != null) {
                radiusProperty.clear();
                radiusProperty = null;
            }


            if (startAngleProperty != null) {
                startAngleProperty.clear();
                startAngleProperty = null;
            }
            if (startCapRoundingProperty != null) {
                startCapRoundingProperty.clear();
                startCapRoundingProperty = null;
            }

            if (thicknessProperty != null) {
                thicknessProperty.clear();
                thicknessProperty = null;
            }
        }
    }
}
