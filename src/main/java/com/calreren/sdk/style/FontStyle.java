/*
 * Holds a component's five font properties, read from a JSON data node, and applies family,
 * bold/italic and size to an Android TextView. create builds the properties, parses the size into
 * a number and a TypedValue unit, and caches both in fontSizeValue and fontSizeUnit. update and
 * getState pick a property by id: 110 size, 111 family, 112 style, 113 weight, 114 variant.
 * applyTo reads the family and the weight and style flags through the private getters, and the
 * cached size straight from the fields. After dispose, update does nothing and getState returns
 * null.
 */
package com.calreren.sdk.style;

import android.graphics.Typeface;
import android.util.TypedValue;
import android.widget.TextView;

import com.calreren.sdk.expression.ExpressionValues;
import com.calreren.sdk.infra.CalrerenCore;
import com.calreren.sdk.media.CommonUtils;
import com.calreren.sdk.media.StringUtils;
import com.calreren.sdk.scene.Component;

import org.json.simple.JSONObject;

public class FontStyle {
    private static final String TAG = FontStyle.class.getSimpleName();
    private boolean disposed;

    /**
     * Any of these may be null, and every reader checks for null first, falling back to null, 0 or
     * 12.
     */
    private PropertyValue fontFamily;
    private PropertyValue fontSize;
    private PropertyValue fontStyle;
    private PropertyValue fontWeight;
    private PropertyValue fontVariant;

    /**
     * These hold the parsed size and unit, and applyTo reads them directly instead of parsing
     * again. They start at 12 dip and change only in create and in update for id 110.
     */
    int fontSizeValue = 12;
    int fontSizeUnit = TypedValue.COMPLEX_UNIT_DIP;

    public static FontStyle create(Component component, JSONObject dataNode) {
        FontStyle result = new FontStyle();

        // Property id 110. When no value comes back the size stays at the default 12.
        result.fontSize = PropertyValue.ofCoerced(component, 4, ExpressionValues.getValue(dataNode, "fontSize"), 12, 110);
        if (result.fontSize == null) result.fontSizeValue = 12;
        else {
            String raw = CommonUtils.toStringValue(result.fontSize.getValueLazily());
            // An empty or null string falls back to "12", so the parser always gets a non-empty
            // input.
            if (!StringUtils.isNotEmpty(raw)) raw = Integer.toString(12);
            FontSizeParser.getInstance();
            // [0] is the size, [1] the unit passed to setTextSize
            int[] data = FontSizeParser.parseDimension(raw);
            result.fontSizeValue = data[0];
            result.fontSizeUnit = data[1];
            // Writes the parsed number back into the property, which getState(110) reads later
            // with toInt.
            result.fontSize.setInt(result.fontSizeValue);
        }

        // The other four properties default to null, which the getters turn into no family and
        // flag 0.
        result.fontFamily = PropertyValue.ofCoerced(component, 6, ExpressionValues.getValue(dataNode, "fontFamily"), null, 111);
        result.fontWeight = PropertyValue.ofCoerced(component, 6, ExpressionValues.getValue(dataNode, "fontWeight"), null, 113);
        result.fontStyle = PropertyValue.ofCoerced(component, 6, ExpressionValues.getValue(dataNode, "fontStyle"), null, 112);
        result.fontVariant = PropertyValue.ofCoerced(component, 6, ExpressionValues.getValue(dataNode, "fontVariant"), null, 114);

        return result;
    }

    /**
     * Does nothing when fontStyle is null or the core has no activity, because fonts are loaded
     * through that activity's AssetManager.
     */
    public static void applyTo(TextView textView, FontStyle fontStyle) {
        if (fontStyle != null && CalrerenCore.getInstance().getActivity() != null) {
            String fontFamily = fontStyle.getFontFamily();
            // Only flag 1 counts here. An oblique style gives 2 from getFontStyleFlag, so it is
            // treated as upright.
            int fontWeight = (fontStyle.getFontWeightFlag() == 1 ? 1 : 0);
            int fontStyleFlag = (fontStyle.getFontStyleFlag() == 1 ? 1 : 0);
            int style = Typeface.NORMAL;
            Typeface custom = null;

            if (StringUtils.isNotEmpty(fontFamily)) {
                String variation = "";
                // For example, family "Roboto" with bold and italic gives
                // "fonts/Roboto-BoldItalic", bold alone gives "fonts/Roboto-Bold", and neither
                // gives "fonts/Roboto".
                if (fontWeight != 0 || fontStyleFlag != 0) variation = "-";
                if (fontWeight != 0) variation += "Bold";
                if (fontStyleFlag != 0) variation += "Italic";

                String fontPath = "fonts/" + fontFamily + variation;

                // The .otf file is tried first and the .ttf file second. An exception from both
                // leaves custom null, so the built-in style branch below is used.
                try {
                    custom = Typeface.createFromAsset(CalrerenCore.getInstance().getActivity().getAssets(), fontPath + ".otf");
                } catch (Exception e) {
                    try {
                        custom = Typeface.createFromAsset(CalrerenCore.getInstance().getActivity().getAssets(), fontPath + ".ttf");
                    } catch (Exception e2) {
                        custom = null;
                    }
                }
            }

            // A custom face is set with no synthetic style, because bold and italic are already
            // chosen by the asset's file name.
            if (custom != null) textView.setTypeface(custom);
            else {
                if (fontWeight != 0) {
                    if (fontStyleFlag != 0) style = Typeface.BOLD_ITALIC;
                    else style = Typeface.BOLD;
                } else {
                    if (fontStyleFlag != 0) style = Typeface.ITALIC;
                }
                // A null typeface with a style picks the default family in that style.
                textView.setTypeface(null, style);
            }

            // The size is applied in both branches, with the unit from the last parse.
            textView.setTextSize(fontStyle.fontSizeUnit, fontStyle.fontSizeValue);
        }
    }

    /**
     * Calling dispose again does nothing because of the disposed flag. Each property is cleared
     * and then set to null, so the getters report their defaults afterwards.
     */
    public final void dispose() {
        if (disposed) return;
        disposed = true;

        if (fontSize != null) {
            fontSize.clear();
            fontSize = null;
        }
        if (fontFamily != null) {
            fontFamily.clear();
            fontFamily = null;
        }
        if (fontWeight != null) {
            fontWeight.clear();
            fontWeight = null;
        }
        if (fontStyle != null) {
            fontStyle.clear();
            fontStyle = null;
        }
        if (fontVariant != null) {
            fontVariant.clear();
            fontVariant = null;
        }
    }

    /**
     * Ignores unknown ids. For 110 it repeats the parsing from create so the cached size and unit
     * follow the new value.
     */
    public final void update(int propertyId, Object value) {
        if (disposed) return;

        switch (propertyId) {
            case 110:
                if (fontSize != null) {
                    fontSize.setValue(value);
                    String raw = CommonUtils.toStringValue(fontSize.getValueLazily());
                    if (!StringUtils.isNotEmpty(raw)) raw = Integer.toString(12);
                    int[] data = FontSizeParser.parseDimension(raw);
                    fontSizeValue = data[0];
                    fontSizeUnit = data[1];
                    fontSize.setInt(fontSizeValue);
                }
                break;
            case 111:
                if (fontFamily != null) fontFamily.setValue(value);
                break;
            case 113:
                if (fontWeight != null) fontWeight.setValue(value);
                break;
            case 112:
                if (fontStyle != null) fontStyle.setValue(value);
                break;
            case 114:
                if (fontVariant != null) fontVariant.setValue(value);
                break;
        }
    }

    /**
     * Returns {id, value}. Slot 1 stays null for any id not listed.
     */
    public final Object[] getState(int propertyId) {
        if (disposed) return null;

        Object[] stateObj = new Object[2];
        stateObj[0] = propertyId;
        switch (propertyId) {
            case 110:
                // Reports 12 when no size property exists, the same size applyTo then uses.
                stateObj[1] = fontSize != null ? CommonUtils.toInt(fontSize.getValueLazily()) : 12;
                break;
            case 111:
                stateObj[1] = getFontFamily();
                break;
            case 113:
                stateObj[1] = getFontWeightFlag();
                break;
            case 112:
                stateObj[1] = getFontStyleFlag();
                break;
            case 114:
                stateObj[1] = getSmallCapsFlag();
                break;
        }
        return stateObj;
    }

    private String getFontFamily() {
        return fontFamily != null ? CommonUtils.toStringValue(fontFamily.getValueLazily()) : null;
    }

    /**
     * Returns 1 only for "bold", compared without case. A numeric weight such as "700" gives 0.
     */
    private int getFontWeightFlag() {
        int result = 0;
        if (fontWeight != null) {
            String rawValue = CommonUtils.toStringValue(fontWeight.getValueLazily());
            if (StringUtils.isNotEmpty(rawValue) && rawValue.equalsIgnoreCase("bold"))
                result = 1;
        }
        return result;
    }

    /**
     * Returns 1 for "italic" and 2 for "oblique", compared without case, and 0 for anything else
     * or when the property is missing.
     */
    private int getFontStyleFlag() {
        int result = 0;
        if (fontStyle != null) {
            String rawValue = CommonUtils.toStringValue(fontStyle.getValueLazily());
            if (StringUtils.isNotEmpty(rawValue)) {
                if (rawValue.equalsIgnoreCase("italic")) result = 1;
                else {
                    if (rawValue.equalsIgnoreCase("oblique")) result = 2;
                }
            }
        }
        return result;
    }

    /**
     * Returns 1 only for "small-caps", compared without case. applyTo does not read this flag.
     */
    public final int getSmallCapsFlag() {
        int result = 0;
        if (fontVariant != null) {
            String rawValue = CommonUtils.toStringValue(fontVariant.getValueLazily());
            if (StringUtils.isNotEmpty(rawValue) && rawValue.equalsIgnoreCase("small-caps"))
                result = 1;
        }
        return result;
    }
}
