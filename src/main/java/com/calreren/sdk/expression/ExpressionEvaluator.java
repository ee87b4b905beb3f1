/*
 * Rewrites an expression string by resolving each operand in place, then hands the rewritten text
 * to MVEL for the final value. The expression is cut at operator characters. Literals are left
 * alone, function-style tokens go to SpecialFunctions, and other names go to ExpressionResolver.
 * Each resolved value is turned into expression text and substituted for its token, so later
 * tokens see the updated string. The functions call back into evaluate for their own arguments, so
 * evaluation is recursive and the forKey property decides the fallback value at every level.
 */
package com.calreren.sdk.expression;

import com.calreren.sdk.media.StringUtils;
import com.calreren.sdk.scene.Component;
import com.calreren.sdk.style.PropertyKeys;

import java.util.Date;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.mvel2.MVEL;

public class ExpressionEvaluator {
    static {
        ExpressionEvaluator.class.getSimpleName();
    }

    public static Object evaluate(Component component, String expression, int forKey, int type) {
        if (!StringUtils.isNotEmpty(expression))
            return null;

        Object result = null;
        String expr = expression;

        expr = StringUtils.stripCaretPrefix(expr);

        // Splits on the operator characters listed in the regex, including parentheses, comma, the
        // ternary marks and newline, so each piece is one operand candidate.
        String[] tokens = StringUtils.splitProtectingQuotes(expr, "[\\!\\+\\-\\*\\%\\/\\(\\)\\,\\>\\<\\=\\:\\?\\&\\|\\\n]");
        if (tokens != null && tokens.length > 0) {
            for (String rawToken : tokens) {
                String token = rawToken.trim();
                // The prefix is removed so names are matched the same way whether or not the
                // expression wrote them with it.
                token = StringUtils.stripThisPrefix(token);

                // 0: nothing to evaluate, 10: property value, others: special function
                int func = 0;
                // Blank pieces and literals, such as numbers, quoted text and booleans, are
                // classed 0 and never replaced, so MVEL sees them unchanged.
                if (!StringUtils.isNotEmpty(token)) {
                    func = 0;
                } else if (StringUtils.isNumericLiteral(token) ||
                           StringUtils.isMathFunction(token) ||
                           StringUtils.isQuotedLiteral(token) ||
                           StringUtils.isBooleanLiteral(token)) {
                    func = 0;
                } else if (token.startsWith("coerce")) {
                    func = 1;
                } else if (token.startsWith("count")) {
                    func = 2;
                } else if (token.startsWith("fetch")) {
                    func = 3;
                } else if (token.startsWith("replace")) {
                    func = 9;
                } else if (token.startsWith("format") || token.startsWith("pretty")) {
                    // The longer names are tested before the shared prefix, so formatDate is not
                    // taken as a plain property lookup; an unknown format or pretty name falls
                    // through to code 10.
                    if (token.startsWith("formatDate")) {
                        func = 4;
                    } else if (token.startsWith("prettyDate")) {
                        func = 11;
                    } else if (token.startsWith("formatNumber")) {
                        func = 5;
                    } else {
                        func = 10;
                    }
                } else if (token.startsWith("is")) {
                    // Only the three listed names are functions; a property such as isVisible
                    // falls through to code 10 and is looked up like any other name.
                    if (token.startsWith("isAfter")) {
                        func = 6;
                    } else if (token.startsWith("isBefore")) {
                        func = 7;
                    } else if (token.startsWith("isMemberOf")) {
                        func = 8;
                    } else {
                        func = 10;
                    }
                } else {
                    func = 10;
                }

                // Only tokens that need resolving change the expression; result is reset so a
                // value from an earlier token cannot leak into this one.
                if (func != 0) {
                    result = null;
                    switch (func) {
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                        case 11:
                            // All named functions share one path: the arguments are taken from the
                            // token by code, and the same code selects the case in
                            // SpecialFunctions.evaluateFunction, so the numbers here must match
                            // those cases.
                            String[] funcArgs = StringUtils.splitFunctionArgs(token, func);
                            if (funcArgs != null)
                                result = SpecialFunctions.evaluateFunction(func, component, funcArgs, forKey);
                            break;
                        case 10:
                            // A plain name is looked up on the component, which is also passed as
                            // the context component.
                            result = ExpressionResolver.evaluate(component, token, component, forKey);
                            break;
                        case 0:
                        default:
                            break;
                    }

                    if (result == null) {
                        // A missing value is replaced by a neutral value for the type of the
                        // property being evaluated: 4 gives 0, 3 gives 0.0, 6 gives an empty
                        // string and 0 gives false. Any other type keeps null and ends evaluation
                        // below.
                        int varType = PropertyKeys.getValueType(forKey);
                        switch (varType) {
                            case 4:
                                result = Integer.valueOf(0);
                                break;
                            case 3:
                                // The float 0f widens to the double 0.0, which is substituted as
                                // the text 0.0.
                                result = Double.valueOf(0f);
                                break;
                            case 6:
                                result = "";
                                break;
                            case 0:
                                result = Boolean.FALSE;
                                break;
                        }
                    }

                    //if not string property value being evaluated, leave it as object (assume it is a pre-built map or list)
                    if (func == 10 && result != null &&
                        (result instanceof JSONArray || result instanceof JSONObject || result instanceof Component)) {
                        // JSON structures and components have no useful text form, so a property
                        // lookup that yields one is returned directly instead of being
                        // substituted.
                        return result;
                    }

                    if (result == null) {
                        // Reached only when no default applies, so the whole expression yields
                        // null.
                        return null;
                    }

                    String resultString = null;
                    if (result != null) {
                        if (result instanceof String) {
                            // The backslash is escaped first so that the backslashes added for
                            // quotes and line breaks are not doubled again; for example It's
                            // becomes 'It\'s' in the expression text.
                            String finalString = ((String)result).replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
                            resultString = "'" + finalString + "'";
                        } else if (result instanceof Date) {
                            // a Date is not converted to a string
                        } else {
                            resultString = result.toString();
                        }
                    }

                    // The raw, untrimmed token is searched for because that is how it appears in
                    // expr. A Date has no text form here, so it is kept as the result, while any
                    // other value without text becomes null.
                    if (resultString != null)
                        result = StringUtils.replaceLimited(expr, rawToken, resultString, -1);
                    else if (!(result instanceof Date))
                        result = null;

                    if (result == null) {
                        return null;
                    }

                    // a Date result is returned as is
                    if (result instanceof Date)
                        return result;

                    // The cast holds because every non-Date result that gets this far came from
                    // the string replacement.
                    expr = (String) result;
                }
            }

            Object exprResult = null;
            try {
                // Any failure inside MVEL is swallowed and the expression yields null.
                exprResult = MVEL.eval(expr);
            } catch (Exception e) {
            }

            return exprResult;
        } else {
            // Reached when the split yields no tokens; result is still null here.
            return result;
        }
    }

}
