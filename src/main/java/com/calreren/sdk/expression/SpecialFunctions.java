/*
 * Implements the named expression functions that ExpressionEvaluator dispatches by numeric code.
 * Each argument arrives as unevaluated expression text and is resolved by calling
 * ExpressionEvaluator.evaluate again, so an argument may itself contain properties and functions.
 * Arguments that name a type, key, pattern or delimiter are evaluated as strings and then stripped
 * of surrounding quotes. Each result goes back to the evaluator, which substitutes it into the
 * expression text or applies the property's default when it is null.
 */
package com.calreren.sdk.expression;

import com.calreren.sdk.media.CommonUtils;
import com.calreren.sdk.media.DateUtil;
import com.calreren.sdk.media.Helpers;
import com.calreren.sdk.media.StringUtils;
import com.calreren.sdk.scene.Component;
import com.calreren.sdk.style.PropertyKeys;

import java.text.NumberFormat;
import java.util.Date;
import java.util.Locale;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class SpecialFunctions {
    /**
     * Returns TRUE when there are no arguments or the first date cannot be resolved, and also when
     * both dates are equal, since neither branch below runs. A missing or unresolvable second date
     * means the current time. With result false, a first date earlier than the second gives FALSE;
     * with result true, a later first date gives FALSE. This is how codes 6 and 7 share the
     * method.
     */
    private static Boolean compareDates(boolean result, Component component, String[] args, int keyId) {
        Boolean booleanResult = Boolean.TRUE;
        if (args != null && args.length > 0) {
            Date d1 = DateUtil.resolveDate(args[0], component, keyId);
            if (d1 == null) {
                return booleanResult;
            } else {
                Date d2 = null;
                if (args.length > 1) {
                    String arg2 = args[1];
                    if (arg2 != null)
                        d2 = DateUtil.resolveDate(args[1], component, keyId);
                }

                if (d2 == null)
                    d2 = new Date();

                if (d1.after(d2))
                    booleanResult = (result) ? Boolean.FALSE : Boolean.TRUE;
                else if (d1.before(d2))
                    booleanResult = (result) ? Boolean.TRUE : Boolean.FALSE;

            }
        }

        return booleanResult;
    }

    /**
     * Codes 1 to 9 and 11 match the numbers chosen in ExpressionEvaluator; 0, 10 and unknown codes
     * give null. keyId is the property being evaluated and is passed down so that nested
     * evaluation picks matching defaults.
     */
    static Object evaluateFunction(int func, Component component, String[] args, int keyId) {
        Object value = null;
        String strVal = null;
        Object objVal = null;

        switch (func) {
            case 0:
                return value;
            case 1:
                value = coerce(component, args, keyId);
                break;
            case 2:
                // With no argument the count stays null. Otherwise the evaluated argument is
                // measured by type: a null counts as 0, numbers are returned unchanged, true and
                // false count as 1 and 0, text gives its length, lists and maps give their size,
                // and any other object, such as a Date, counts as 1. A list of three items gives
                // 3.
                if (args != null && args.length > 0) {
                    objVal = ExpressionEvaluator.evaluate(component, args[0], keyId, 5);
                    if (objVal == null) {
                        value = Integer.valueOf(0);
                    } else if (objVal instanceof Integer) {
                        value = (Integer) objVal;
                    } else if (objVal instanceof Long) {
                        value = (Long) objVal;
                    } else if (objVal instanceof Double) {
                        value = (Double) objVal;
                    } else if (objVal instanceof Boolean) {
                        value = (Boolean) objVal ? 1 : 0;
                    } else if (objVal instanceof String) {
                        String str = (String) objVal;
                        value = str.length();
                    } else if (objVal instanceof JSONArray) {
                        JSONArray list = (JSONArray) objVal;
                        value = list.size();
                    } else if (objVal instanceof JSONObject) {
                        JSONObject map = (JSONObject) objVal;
                        value = map.size();
                    } else {
                        value = 1;
                    }
                }
                break;
            case 3:
                value = fetchValue(component, args, keyId);
                break;
            case 4:
                String pattern = null;
                if (args == null || args.length == 0) {
                    value = "";
                } else {
                    // The first argument is evaluated and formatted with the optional pattern from
                    // the second argument. Text that DateUtil.toDate cannot read is returned as it
                    // is. The result is never null: an empty string stands in for a null outcome.
                    value = ExpressionEvaluator.evaluate(component, args[0], keyId, 2);
                    strVal = "";
                    if (args.length > 1) {
                        String arg2 = args[1];
                        if (arg2 != null)
                            pattern = stripQuotes(CommonUtils.toStringValue(ExpressionEvaluator.evaluate(component, arg2, keyId, 6)));
                    }

                    if (value != null) { //resolve a date argument
                        if (value instanceof Date) {
                            strVal = DateUtil.format((Date) value, pattern);
                        } else {
                            // Values that are neither Date nor String reach toDate as null.
                            String s = null;
                            if (value instanceof String)
                                s = (String) value;

                            Date date = DateUtil.toDate(s);

                            if (date != null)
                                strVal = DateUtil.format(date, pattern);
                            else
                                strVal = s;
                        }
                    }

                    value = strVal;
                    if (value == null) {
                        value = "";
                    }
                }
                break;
            case 5:
                value = formatNumber(component, args, keyId);
                break;
            case 6:
                value = compareDates(false, component, args, keyId);
                break;
            case 7:
                value = compareDates(true, component, args, keyId);
                break;
            case 8:
                value = isMemberOf(component, args, keyId);
                break;
            case 9:
                // Needs a source, a target and a replacement; with fewer than three arguments the
                // value stays null. The source is evaluated with the property's own value type,
                // while the other two are evaluated as strings. A null source or a null target
                // returns the source unchanged.
                if (args != null && args.length >= 3) {
                    String tarToken = CommonUtils.toStringValue(ExpressionEvaluator.evaluate(component, args[1], keyId, 6));
                    String repToken = CommonUtils.toStringValue(ExpressionEvaluator.evaluate(component, args[2], keyId, 6));
                    if (repToken == null)
                        repToken = "";
                    String s = CommonUtils.toStringValue(ExpressionEvaluator.evaluate(component, args[0], keyId, PropertyKeys.getValueType(keyId)));
                    if (s == null || tarToken == null) {
                        value = s;
                    } else if (tarToken.length() == 0 || tarToken.equals("''")) { //blank target: put the replacement between every character
                        // For example, source abc with replacement - gives a-b-c; nothing is added
                        // after the last character.
                        char[] c = s.toCharArray();
                        int m = s.length();
                        int n = repToken.length();
                        // The capacity m + n*m is one replacement more than is needed, so it is an
                        // upper bound and the builder never has to grow.
                        int l = m + n * s.length();
                        StringBuilder sb = new StringBuilder(l);
                        for (int i = 0, z = c.length; i < z; i++) {
                            sb.append(c[i]);
                            if (i < z - 1)
                                sb.append(repToken);
                        }

                        value = sb.toString();
                    } else { //target token is not blank
                        value = StringUtils.replaceLimited(s, tarToken, repToken, -1);
                    }
                }

                break;
            case 11: {
                String prettyPattern = null;
                if (args == null || args.length == 0) {
                    value = "";
                } else {
                    // Follows the same steps as formatDate, but dates are rendered by
                    // DateUtil.formatRelative with the optional pattern.
                    value = ExpressionEvaluator.evaluate(component, args[0], keyId, 2);
                    strVal = "";
                    if (args.length > 1) {
                        String arg2 = args[1];
                        if (arg2 != null)
                            prettyPattern = stripQuotes(CommonUtils.toStringValue(ExpressionEvaluator.evaluate(component, arg2, keyId, 6)));
                    }

                    if (value != null) { //resolve a date argument
                        if (value instanceof Date) {
                            strVal = DateUtil.formatRelative((Date) value, prettyPattern);
                        } else {
                            String s = null;
                            if (value instanceof String)
                                s = (String) value;

                            Date date = DateUtil.toDate(s);

                            if (date != null)
                                strVal = DateUtil.formatRelative(date, prettyPattern);
                            else
                                strVal = s;
                        }
                    }

                    value = strVal;
                    if (value == null) {
                        value = "";
                    }
                }
                break;
            }
            // No function work is done for code 10 or unknown codes, so value stays null.
            case 10:
            default:
        }

        return value;
    }

    static {
        SpecialFunctions.class.getSimpleName();
    }

    /**
     * Needs a value and a type name; fewer than two arguments gives null. The value is evaluated
     * with keyId as both the key and the type, and the type name is evaluated as text with its
     * quotes stripped. "number" gives an Integer or a Double, "boolean" gives a Boolean, and any
     * other type name gives the value as text.
     */
    private static Object coerce(Component component, String[] args, int keyId) {
        Object value;
        if (args == null || args.length < 2) {
            value = null;
        } else {
            try {
                //first arg is object to be evaluated and coerced
                //following object is a String containing the type
                Object obj1 = ExpressionEvaluator.evaluate(component, args[0], keyId, keyId);
                String type = stripQuotes(CommonUtils.toStringValue(ExpressionEvaluator.evaluate(component, args[1], keyId, 6)));
                if (Helpers.textEquals(type, "number", false)) {
                    if (obj1 == null)
                        value = Integer.valueOf(0);
                    else if (obj1 instanceof Integer)
                        value = CommonUtils.toInt(obj1);
                    else if (obj1 instanceof Double)
                        value = CommonUtils.toDouble(obj1);
                    else if (obj1 instanceof String) {
                        try {
                            // Text always becomes a Double, so "12" gives 12.0 and "abc" gives 0.
                            // A Long or any other type also gives 0.
                            value = Double.valueOf((String)obj1);
                        } catch (NumberFormatException nfe) {
                            value = Integer.valueOf(0);
                        }
                    } else
                        value = Integer.valueOf(0);
                } else if (Helpers.textEquals(type, "boolean", false)) {
                    if (obj1 == null)
                        value = Boolean.FALSE;
                    else
                        value = Boolean.valueOf(CommonUtils.toBoolean(obj1));
                } else {
                    //give back the string if it wasn't blank, or a blank string if it was
                    String aVal = CommonUtils.toStringValue(obj1);
                    value = (StringUtils.isNotEmpty(aVal)) ? aVal : "";
                }
            } catch (Exception e) {
                value = null; //couldn't be coerced ...
            }
        }

        return value;
    }

    /**
     * Removes one pair of double quotes, then one pair of single quotes, then passes the result to
     * StringUtils.unquote. For example, double quotes around 'x' give 'x' and then x. The
     * single-quote pass needs more than two characters, so '' is left for unquote. Null and empty
     * strings go straight to unquote.
     */
    private static String stripQuotes(String str) {
        if (StringUtils.isNotEmpty(str) && str.length() >= 2) {
            if (str.charAt(0) == '"' && str.charAt(str.length() - 1) == '"')
                str = str.substring(1, str.length() - 1);

            if (str.length() > 2) {
                if (str.charAt(0) == '\'' && str.charAt(str.length() - 1) == '\'')
                    str = str.substring(1, str.length() - 1);

            }
        }

        return StringUtils.unquote(str);
    }

    /**
     * Needs a source and a key. A Component source is asked for the key through
     * ExpressionResolver, with the calling component as context. Text is parsed as a JSON object,
     * or failing that as a JSON array, and the key is then resolved in it. A missing value becomes
     * an empty string, while any exception gives null.
     */
    private static Object fetchValue(Component component, String[] args, int keyId) {
        Object value;
        if (args == null || args.length < 2) {
            value = null;
        } else {
            try {
                //first arg is value representing the variable / map whose value should be fetched
                //following object is a String containing the key
                Object obj1 = ExpressionEvaluator.evaluate(component, args[0], keyId, keyId);
                String key = CommonUtils.toStringValue(ExpressionEvaluator.evaluate(component, args[1], keyId, 6));

                if (obj1 instanceof Component) {
                    value = ExpressionResolver.evaluate((Component) obj1, key, component, keyId);
                } else {
                    if (obj1 instanceof String) {
                        String str = (String) obj1;
                        JSONObject map = ExpressionValues.parseMap(str);
                        if (map == null) {
                            JSONArray list = ExpressionValues.parseList(str);
                            // Text that is neither a JSON object nor a JSON array leaves obj1
                            // null, which gives an empty result.
                            obj1 = list;
                        } else {
                            obj1 = map;
                        }
                    }

                    if (obj1 != null) {
                        if (obj1 instanceof JSONObject) {
                            JSONObject map = (JSONObject) obj1;
                            value = ExpressionResolver.evaluateObject(map, key, component, keyId);
                        } else if (obj1 instanceof JSONArray) {
                            JSONArray list = (JSONArray) obj1;
                            value = ExpressionResolver.evaluateArray(list, key, component, keyId);
                        } else {
                            value = null;
                        }
                    } else {
                        value = null;
                    }
                }

                if (value == null)
                    value = "";
            } catch (Exception e) {
                value = null; //couldn't be fetched ...
            }
        }

        return value;
    }

    /**
     * Formats with the US locale: "currency" turns 1234.5 into $1,234.50 and "separated" turns it
     * into 1,234.5. With no format, an unknown format, or a value that cannot be formatted, the
     * value's plain text is returned, which is null when the value itself is null. With no
     * arguments the result is an empty string.
     */
    private static String formatNumber(Component component, String[] args, int keyId) {
        String value;
        if (args == null || args.length <= 0) {
            value = "";
        } else {
            //first arg is object to be evaluated and formatted
            //following object is a String specifying the format
            Object obj1 = ExpressionEvaluator.evaluate(component, args[0], keyId, PropertyKeys.getValueType(keyId));
            String s = null;
            if (args.length > 1) {
                String arg2 = args[1];
                if (arg2 != null) {
                    String vt = CommonUtils.toStringValue(ExpressionEvaluator.evaluate(component, args[1], keyId, 6));
                    s = stripQuotes(vt);
                }
            }

            if (obj1 == null || !StringUtils.isNotEmpty(s)) {
                value = null;
            } else {
                NumberFormat formatter = null;
                boolean isCurrency = Helpers.textEquals(s, "currency", false);
                boolean isSeparated = Helpers.textEquals(s, "separated", false);
                if (isCurrency || isSeparated) {
                    try {
                        if (isCurrency)
                            formatter = NumberFormat.getCurrencyInstance(Locale.US);
                        else
                            formatter = NumberFormat.getNumberInstance(Locale.US);

                        if (!(obj1 instanceof String)) {
                            // NumberFormat.format throws IllegalArgumentException for an object
                            // that is not a number, such as a Boolean; the catch below turns that
                            // into the plain-text fallback.
                            value = formatter.format(obj1); //Long, Integer, Double, etc. work fine here
                        } else {
                            value = null;
                            try {
                                // Numeric text is parsed first, so "1234.5" is formatted like the
                                // number. Text that cannot be parsed falls back to plain text.
                                value = formatter.format(Double.parseDouble((String) obj1));
                            } catch (NumberFormatException nfe) {
                                //silently ignore errors
                            }
                        }
                    } catch (IllegalArgumentException ex) {
                        //silently ignore errors
                        value = null;
                    }
                } else {
                    value = null;
                }
            }

            if (value == null) { //can't format
                String varString = CommonUtils.toStringValue(obj1);
                value = varString;
            }
        }

        return value;
    }

    /**
     * Needs a collection and a member; fewer than two arguments gives null. A text collection is
     * split on the optional delimiter, which defaults to a comma, and a JSONArray is used as it
     * is; any other type gives FALSE. Each element is compared with the member by its text form,
     * so a collection "a,b,c" with member "b" gives TRUE. Any exception gives FALSE.
     */
    private static Object isMemberOf(Component component, String[] args, int keyId) {
        Boolean value;
        if (args == null || args.length < 2) {
            value = null;
        } else {
            try {
                //first arg is the tested value
                //following object is a String containing the set member to be tested for
                //additional optional object is a String containing the member separator (defaults to comma)
                String testVal;
                Object obj1 = ExpressionEvaluator.evaluate(component, args[0], keyId, keyId);
                String member = stripQuotes(CommonUtils.toStringValue(ExpressionEvaluator.evaluate(component, args[1], keyId, 6)));
                if (member == null) {
                    value = Boolean.FALSE;
                } else {
                    String delim = null;
                    if (args.length > 2) {
                        delim = stripQuotes(CommonUtils.toStringValue(ExpressionEvaluator.evaluate(component, args[2], keyId, 6)));
                    }
                    Object[] values = null;
                    if (obj1 != null) {
                        if (obj1 instanceof String) {
                            if (!StringUtils.isNotEmpty(delim))
                                values = StringUtils.splitProtectingQuotes((String) obj1, ",");
                            else
                                values = StringUtils.splitProtectingQuotes((String) obj1, delim);
                        } else if (obj1 instanceof JSONArray) {
                            JSONArray list = (JSONArray) obj1;
                            values = list.toArray(new Object[list.size()]);
                        }
                    }

                    if (values == null) {
                        value = Boolean.FALSE;
                    } else {
                        boolean yes = false;
                        for (int i = 0, z = values.length; i < z; i++) {
                            testVal = CommonUtils.toStringValue(values[i]);
                            if (Helpers.objectEquals((Object) testVal, (Object) member)) {
                                yes = true;
                                break;
                            }
                        }

                        if (yes) {
                            value = Boolean.TRUE;
                        } else {
                            value = Boolean.FALSE;
                        }
                    }
                }

            } catch (Exception e) {
                value = Boolean.FALSE; //couldn't be tested ...
            }
        }

        return value;
    }

}
