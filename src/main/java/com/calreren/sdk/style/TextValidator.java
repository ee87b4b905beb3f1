/*
 * Collects a text field's validation settings and turns them into regular-expression strings. The
 * settings are minimum length (133), maximum length (132, with 153 as an alias), allowed
 * characters (134) and a free-form validators string (131). buildPatterns calls parseValidators,
 * which merges "key:value" pairs from the validators string with the separate properties, and then
 * returns at most two patterns: any "regex" entry unchanged, followed by one pattern for length
 * and character set. update and getState pick a property by id. After dispose, every field is
 * null, so buildPatterns returns an empty list.
 */
package com.calreren.sdk.style;

import android.text.TextUtils;

import com.calreren.sdk.expression.ExpressionValues;
import com.calreren.sdk.media.CommonUtils;
import com.calreren.sdk.media.Helpers;
import com.calreren.sdk.media.StringUtils;
import com.calreren.sdk.scene.Component;

import org.json.simple.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class TextValidator {
    private static final String TAG = TextValidator.class.getSimpleName();
    private boolean disposed;

    private PropertyValue allowedChars;
    private PropertyValue maxLength;
    private PropertyValue minLength;
    private PropertyValue validators;

    public static TextValidator create(Component component, JSONObject dataNode) {
        TextValidator result = new TextValidator();
        // The lengths default to -1, and only values above zero are used later.
        result.minLength = PropertyValue.ofCoerced(component, 4, ExpressionValues.getValue(dataNode, "minLength"), -1, 133);
        result.maxLength = PropertyValue.ofCoerced(component, 4, ExpressionValues.getValue(dataNode, "maxLength"), -1, 132);
        result.allowedChars = PropertyValue.ofCoerced(component, 6, ExpressionValues.getValue(dataNode, "allowedChars"), null, 134);
        result.validators = PropertyValue.ofCoerced(component, 6, ExpressionValues.getValue(dataNode, "validators"), null, 131);
        return result;
    }

    private int getMaxLength() {
        // Returns -1 when the property is missing.
        return maxLength != null ? CommonUtils.toInt(maxLength.getValueLazily()) : -1;
    }

    private String getAllowedChars() {
        return allowedChars != null ? CommonUtils.toStringValue(allowedChars.getValueLazily()) : null;
    }

    private String getValidators() {
        return validators != null ? CommonUtils.toStringValue(validators.getValueLazily()) : null;
    }

    /**
     * Parses "key:value" pairs separated by commas. allowedChars and a positive minLength and
     * maxLength are added after the pairs and replace any pair with the same key.
     */
    private Map<String, Object> parseValidators() {
        Map<String, Object> result = new HashMap();
        if (validators != null) {
            String value = getValidators();
            if (StringUtils.isNotEmpty(value)) {
                // escaped separators are masked before splitting and restored in the values
                value = value.replace("\\,", "ESCAPED_COMMA");
                value = value.replace("\\:", "ESCAPED_COLON");
                // A doubled backslash becomes a single one. This runs after the escaped separators
                // are masked.
                value = value.replace("\\\\", "\\");
                value = value.trim();

                String vs[] = value.split(",");
                for (String validator : vs) {
                    validator = validator.trim();
                    String kv[] = validator.split(":");
                    // An entry without exactly one unescaped colon is dropped, for example
                    // "required" or "a:b:c".
                    if(kv.length == 2) {
                        String key = kv[0].trim();
                        String val = kv[1].trim();
                        
                        if (Helpers.textEquals(key, "minLength", false)
                                || Helpers.textEquals(key, "maxLength", false)) {
                            // Only a positive all-digit value is kept for these keys, and it is
                            // stored as an Integer so buildPatterns accepts it. Its separators are
                            // not unmasked.
                            if (TextUtils.isDigitsOnly(val)) {
                                int id = StringUtils.parseIntOrDefault(val, Integer.MIN_VALUE);
                                // For example, "maxLength:10" is stored as Integer 10,
                                // "maxLength:0" is dropped, and "maxLength:-5" fails the digit
                                // check.
                                if (id > 0) result.put(key, id);
                            }
                        } else {
                            val = val.replace("ESCAPED_COMMA", ",");
                            val = val.replace("ESCAPED_COLON", ":");
                            result.put(key, val);
                        }
                    }
                }
            }
        }

        String val = getAllowedChars();
        if (StringUtils.isNotEmpty(val))
            result.put("allowedChars", val);

        // Reads the minimum length inline, with the same -1 default that getMaxLength uses.
        int mnl = minLength != null ? CommonUtils.toInt(minLength.getValueLazily()) : -1;
        if (mnl > 0) result.put("minLength", mnl);

        int mlf = getMaxLength();
        if (mlf > 0) result.put("maxLength", mlf);

        return result;
    }

    /**
     * A second call does nothing. Each property is cleared and then set to null.
     */
    public final void dispose() {
        if (disposed) return;
        disposed = true;

        if (minLength != null) {
            minLength.clear();
            minLength = null;
        }
        if (maxLength != null) {
            maxLength.clear();
            maxLength = null;
        }
        if (allowedChars != null) {
            allowedChars.clear();
            allowedChars = null;
        }
        if (validators != null) {
            validators.clear();
            validators = null;
        }
    }

    /**
     * Ids 132 and 153 both write the maximum length. Other ids are ignored.
     */
    public final void update(int propertyId, Object value) {
        if (disposed) return;

        switch (propertyId) {
            case 133:
                if (minLength != null) minLength.setValue(value);
                break;
            case 132:
            case 153:
                if (maxLength != null) maxLength.setValue(value);
                break;
            case 134:
                if (allowedChars != null) allowedChars.setValue(value);
                break;
            case 131:
                if (validators != null) validators.setValue(value);
                break;
        }
    }

    /**
     * Returns {id, value}, with -1 for a missing length property and null in slot 1 for ids not
     * listed.
     */
    public final Object[] getState(int propertyId) {
        if (disposed) return null;

        Object[] stateObj = new Object[2];
        stateObj[0] = propertyId;
        switch (propertyId) {
            case 133:
                stateObj[1] = minLength != null ? CommonUtils.toInt(minLength.getValueLazily()) : -1;
                break;
            case 132:
            case 153:
                stateObj[1] = getMaxLength();
                break;
            case 134:
                stateObj[1] = getAllowedChars();
                break;
            case 131:
                stateObj[1] = getValidators();
                break;
        }
        return stateObj;
    }

    /**
     * allowedChars is placed raw between square brackets, so it must be written as the body of a
     * character class. Locale.US keeps the formatted digits ASCII.
     */
    public final ArrayList<String> buildPatterns() {
        String p;
        ArrayList<String> result = new ArrayList();

        Map<String, Object> validators = this.parseValidators();

        Object value = validators.get("regex");
        // A "regex" entry is always added first. The instanceof checks skip values of any other
        // type.
        if (value != null && value instanceof String) result.add((String)value);

        int minLength = -1;
        value = validators.get("minLength");
        if (value != null && value instanceof Integer) minLength = (Integer)value;

        int maxLength = -1;
        value = validators.get("maxLength");
        if (value != null && value instanceof Integer) maxLength = (Integer)value;

        String allowedChars = null;
        value = validators.get("allowedChars");
        if (value != null && value instanceof String) allowedChars = (String)value;

        p = null;
        if (StringUtils.isNotEmpty(allowedChars)) {
            if (minLength > 0) {
                if (maxLength > 0) {
                    // With allowedChars "a-z", min 2 and max 5, this gives "[a-z]{2,5}". With min
                    // 6 and max 3, the maximum is dropped and the result is "[a-z]{6,}".
                    if (minLength <= maxLength) p = String.format(Locale.US, "[%s]{%d,%d}", allowedChars, minLength, maxLength);
                    else p = String.format(Locale.US, "[%s]{%d,}", allowedChars, minLength);
                } else p = String.format(Locale.US, "[%s]{%d,}", allowedChars, minLength);
            } else {
                if (maxLength > 0) {
                    // With only max 4, this gives "[a-z]{0,4}". With neither length, it gives
                    // "[a-z]*".
                    p = String.format(Locale.US, "[%s]{0,%d}", allowedChars, maxLength);
                } else p = String.format(Locale.US, "[%s]*", allowedChars);
            }
        } else {
            if (minLength > 0) {
                if (maxLength > 0) {
                    // Without allowedChars, "." allows any character. Min 2 and max 5 give
                    // ".{2,5}".
                    if (minLength <= maxLength) p = String.format(Locale.US, ".{%d,%d}", minLength, maxLength);
                    else p = String.format(Locale.US, ".{%d,}", minLength);
                } else p = String.format(Locale.US, ".{%d,}", minLength);
            } else {
                if (maxLength > 0) {
                    // With only max 4, this gives ".{0,4}". With neither length and no
                    // allowedChars, p stays null and no pattern is added.
                    p = String.format(Locale.US, ".{0,%d}", maxLength);
                }
            }
        }
        if (p != null) result.add(p);

        return result;
    }
}
