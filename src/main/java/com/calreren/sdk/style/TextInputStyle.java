/*
 * Holds five text-input properties read from a JSON data node: password (125), placeholder (126),
 * placeholder color (127), keyboard (128) and capitalization (129). The password defaults to false
 * and the placeholder color to "0xa9a9a9". update sets a property by id, getState reads it back
 * through the typed getters, and dispose clears them all. After dispose, update does nothing and
 * getState returns null. toInputType is a separate static mapping from a keyboard name to an
 * Android InputType value.
 */
package com.calreren.sdk.style;

import android.text.InputType;

import com.calreren.sdk.expression.ExpressionValues;
import com.calreren.sdk.media.CommonUtils;
import com.calreren.sdk.media.StringUtils;
import com.calreren.sdk.scene.Component;

import org.json.simple.JSONObject;

public final class TextInputStyle {
    private boolean disposed;

    private PropertyValue password;
    private PropertyValue placeholder;
    private PropertyValue placeholderColor;
    private PropertyValue keyboard;
    private PropertyValue capitalization;

    /**
     * Maps the name to an internal code first and then to an InputType constant. Names match
     * exactly and with case, so "Phone", null or "" all give plain TYPE_CLASS_TEXT.
     */
    public static int toInputType(String value) {
        int keyboard = 0;
        if (StringUtils.isNotEmpty(value)) {
            if (value.equals("phone")) keyboard = 1;
            else if (value.equals("number")) keyboard = 2;
            else if (value.equals("email")) keyboard = 3;
        }

        int inputType;
        switch (keyboard) {
            case 1:
                inputType = InputType.TYPE_CLASS_PHONE;
                break;
            case 2:
                inputType = InputType.TYPE_CLASS_NUMBER;
                break;
            case 3:
                // The email variation flag combined with the TYPE_CLASS_TEXT bit.
                inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
                break;
            default:
                inputType = InputType.TYPE_CLASS_TEXT;
                break;
        }
        return inputType;
    }

    /**
     * The ids passed here match the cases in update and getState.
     */
    public static TextInputStyle create(Component node, JSONObject dataNode) {
        TextInputStyle result = new TextInputStyle();

        result.placeholder = PropertyValue.ofCoerced(node, 6, ExpressionValues.getValue(dataNode, "placeholder"), null, 126);
        result.placeholderColor = PropertyValue.ofCoerced(node, 6, ExpressionValues.getValue(dataNode, "placeholderColor"), "0xa9a9a9", 127);
        result.keyboard = PropertyValue.ofCoerced(node, 6, ExpressionValues.getValue(dataNode, "keyboard"), null, 128);
        result.password = PropertyValue.ofCoerced(node, 0, ExpressionValues.getValue(dataNode, "password"), Boolean.FALSE, 125);
        result.capitalization = PropertyValue.ofCoerced(node, 6, ExpressionValues.getValue(dataNode, "capitalization"), null, 129);

        return result;
    }

    /**
     * A second call does nothing. Each property is cleared and then set to null.
     */
    public final void dispose() {
        if (disposed) return;
        disposed = true;

        if (password != null) {
            password.clear();
            password = null;
        }
        if (placeholder != null) {
            placeholder.clear();
            placeholder = null;
        }
        if (placeholderColor != null) {
            placeholderColor.clear();
            placeholderColor = null;
        }
        if (keyboard != null) {
            keyboard.clear();
            keyboard = null;
        }
        if (capitalization != null) {
            capitalization.clear();
            capitalization = null;
        }
    }

    /**
     * Ids outside 125 to 129 are ignored, as is any id whose property is null.
     */
    public final void update(int propertyId, Object value) {
        if (disposed) return;

        switch (propertyId) {
            case 125:
                if (password != null) password.setValue(value);
                break;
            case 126:
                if (placeholder != null) placeholder.setValue(value);
                break;
            case 127:
                if (placeholderColor != null) placeholderColor.setValue(value);
                break;
            case 128:
                if (keyboard != null) keyboard.setValue(value);
                break;
            case 129:
                if (capitalization != null) capitalization.setValue(value);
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
            case 125:
                stateObj[1] = this.isPassword();
                break;
            case 126:
                stateObj[1] = getPlaceholder();
                break;
            case 127:
                stateObj[1] = getPlaceholderColor();
                break;
            case 128:
                stateObj[1] = getKeyboard();
                break;
            case 129:
                stateObj[1] = getCapitalization();
                break;
        }
        return stateObj;
    }

    /**
     * Returns false when the property is missing. Otherwise the value is converted with
     * CommonUtils.toBoolean.
     */
    public final boolean isPassword() {
        return password != null && CommonUtils.toBoolean(password.getValueLazily());
    }

    /**
     * Like the other string getters, returns null when the property is missing and otherwise the
     * lazily obtained value as a string.
     */
    public final String getPlaceholder() {
        return placeholder != null ? CommonUtils.toStringValue(placeholder.getValueLazily()) : null;
    }

    public final String getPlaceholderColor() {
        return placeholderColor != null ? CommonUtils.toStringValue(placeholderColor.getValueLazily()) : null;
    }

    /**
     * Returns the raw keyboard name. toInputType turns such a name into an InputType.
     */
    public final String getKeyboard() {
        return keyboard != null ? CommonUtils.toStringValue(keyboard.getValueLazily()) : null;
    }

    public final String getCapitalization() {
        return capitalization != null ? CommonUtils.toStringValue(capitalization.getValueLazily()) : null;
    }
}
