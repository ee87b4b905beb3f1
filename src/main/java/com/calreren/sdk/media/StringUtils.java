/*
 * String helpers used by expression parsing and styling. They parse numbers and booleans with
 * fallbacks, test dimension and percentage text, recognise literals, handle quoting, and split
 * argument lists. splitProtectingQuotes combines several of them: it masks escaped single quotes,
 * swaps special-function calls and then quoted literals for placeholder keys in one shared map,
 * splits what remains, and restores each piece before caching the array in the core settings.
 * Several parsers return the caller's default, Integer.MIN_VALUE or NaN instead of throwing.
 */
package com.calreren.sdk.media;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;

import com.calreren.sdk.expression.ExpressionConstants;
import com.calreren.sdk.expression.SpecialFunction;
import com.calreren.sdk.infra.CalrerenCore;
import com.calreren.sdk.style.PropertyKeys;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {
    static {
        String str = StringUtils.class.getSimpleName();
    }

    /**
     * Matches one token at a time: a run of characters that are neither whitespace nor quotes, a
     * whole double-quoted span, or a whole single-quoted span. So in `a 'x y' b` the middle token
     * is `'x y'`, quotes included.
     */
    private static final Pattern tokenPattern;

    static {
        tokenPattern = Pattern.compile("[^\\s\"']+|\"[^\"]*\"|'[^']*'");
    }

    public static double parseDoubleOrDefault(String value, double defaultValue) {
        try {
            // Any parse failure, including a null value, leaves defaultValue in place; "1e3" gives
            // 1000.0.
            defaultValue = Double.parseDouble(value);
        } catch (Exception e) {
        }
        return defaultValue;
    }

    public static String stripCaretPrefix(String value) {
        // Removes only one leading '^', so "^^x" becomes "^x"; null and empty values come back
        // unchanged.
        return (value == null || value.length() <= 0 || value.charAt(0) != '^') ? value : value.substring(1);
    }

    /**
     * Replaces at most n occurrences, left to right. Null or empty target or find, or a null
     * replace, returns target untouched. Because n is pre-decremented and checked only against
     * zero, an n of 0 or less replaces every occurrence (callers pass -1 for that).
     */
    public static synchronized String replaceLimited(String target, String find, String replace,
        int n) {
        String result;
        result = target;
        if (isNotEmpty(target) && isNotEmpty(find) && replace != null) {
            int lookFrom = 0;
            int foundAt = target.indexOf(find, lookFrom);
            if (foundAt != -1) {
                int lenFind = find.length();
                int lenReplace = replace.length();
                // Capacity guess: the target length plus 16 times the growth per replacement when
                // replace is longer. For find "a" and replace "abc" that adds (2 << 4) = 32.
                StringBuilder sb = new StringBuilder(((lenReplace - lenFind >= 0 ? lenReplace - lenFind : 0) << 4) + target.length());
                do {
                    sb.append(target.substring(lookFrom, foundAt)).append(replace);

                    // Resuming after the whole match makes matches non-overlapping: in "aaa" with
                    // find "aa", only the first two characters are replaced.
                    lookFrom = foundAt + lenFind;
                    foundAt = target.indexOf(find, lookFrom);
                    // With n = 2, the loop stops right after the second replacement.
                    if (--n == 0)
                        break;
                } while (foundAt != -1);
                // Appends the text after the last replaced match, which still holds any matches
                // left over when the limit stopped the loop.
                sb.append(target.substring(lookFrom));
                result = sb.toString();
            }
        }
        return result;
    }

    private static String extractLiterals(String cleanVal, HashMap<String, String> functionMap) {
        // The matcher keeps scanning the string it was created with, so reassigning cleanVal below
        // does not shift the positions of later tokens. For `a 'x y' "z"` the result is `a
        // LITERAL1 LITERAL2`, and the map holds the original quoted tokens.
        Matcher matcher = tokenPattern.matcher(cleanVal);
        int literalCount = 0;
        while (matcher.find()) {
            String token = matcher.group(0);
            if (isQuotedLiteral(token)) {
                literalCount++;
                String replacement = "LITERAL" + literalCount;
                functionMap.put(replacement, token);
                // String.replace swaps every copy of the token. A repeated literal therefore takes
                // the first key, and its later match registers a key whose text is no longer in
                // cleanVal.
                cleanVal = cleanVal.replace(token, replacement);
            }
        }
        return cleanVal;
    }

    /**
     * The search runs on the unchanged cleanVal while replacements go into result. Each captured
     * call is stored under replacement followed by a counter starting at 0.
     */
    private static synchronized String extractFunctionCalls(String cleanVal, HashMap<String, String> functionMap, String shortName, String replacement) {
        int stringLen = cleanVal.length();
        int funcLen = shortName.length();
        String result = cleanVal;

        int funcCount = 0;
        int parenOpen;
        String iddStatement;
        int i = 0;
        while (i < stringLen) {
            // find the next instance of the function in the original string
            parenOpen = cleanVal.indexOf(shortName, i);
            if (parenOpen < 0) {
                break;
            }
            String param = "";
            // open starts at 1, which counts shortName as having already opened one parenthesis;
            // the scan starts at the character right after shortName.
            int open = 1, parenCount = parenOpen + funcLen;
            while (parenCount < stringLen) {
                if (cleanVal.charAt(parenCount) == '(') {
                    open++;
                } else if (cleanVal.charAt(parenCount) == ')') {
                    open--;
                }

                if (open == 0) {
                    // The captured text runs from the function name through the matching ')'. With
                    // shortName "f(" in "x, f(a(b)), y" it is "f(a(b))", so the nested call stays
                    // inside it.
                    param = cleanVal.substring(parenOpen, parenCount + 1);

                    iddStatement = replacement + funcCount;
                    i++;
                    result = result.replace(param, iddStatement);
                    functionMap.put(iddStatement, param);

                    funcCount++;
                    break;
                }
                parenCount++;
                i++;
            }
            // The next search starts after the captured call's closing parenthesis. When no match
            // is found, parenCount has reached stringLen and the outer loop ends.
            i = parenCount + 1;
        }

        return result;
    }

    /**
     * Both separators are regular expressions, as they go to String.split. For "a=1;b;c=" with ";"
     * and "=", requireBoth false gives {a=1, b=, c=}, while requireBoth true gives only {a=1}.
     * split drops trailing empty parts, so "c=" yields just "c". Entries with an empty key are
     * skipped, and a later duplicate key overwrites an earlier one.
     */
    public static HashMap<String, String> parseKeyValuePairs(String value, String entrySeparator, String kvSeparator, boolean requireBoth) {
        HashMap<String, String> map = new HashMap<String, String>();
        boolean isNotEmpty = StringUtils.isNotEmpty(value);
        if (isNotEmpty) {
            String[] prefixes = value.split(entrySeparator);
            if (prefixes.length > 0) {
                for (String entry : prefixes) {
                    if (StringUtils.isNotEmpty(entry)) {
                        if (requireBoth) {
                            String[] kvpairs = entry.split(kvSeparator);
                            if (kvpairs.length > 0) {
                                if (kvpairs.length == 2 && StringUtils.isNotEmpty(kvpairs[0]) && StringUtils.isNotEmpty(kvpairs[1]))
                                    map.put(kvpairs[0], kvpairs[1]);
                            }
                        } else {
                            String[] kvpairs = entry.split(kvSeparator);
                            if (kvpairs.length > 0) {
                                if (StringUtils.isNotEmpty(kvpairs[0])) {
                                    if (kvpairs.length == 2) {
                                        if (StringUtils.isNotEmpty(kvpairs[1])) {
                                            map.put(kvpairs[0], kvpairs[1]);
                                        } else {
                                            map.put(kvpairs[0], "");
                                        }
                                    } else {
                                        // Entries with more than two parts, such as "a=1=2", also
                                        // map the key to an empty string.
                                        map.put(kvpairs[0], "");
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return map;
    }

    /**
     * indicates if the string is part of a dimension value based on convention. this does not
     * guarantee correct dimension value
     *
     * @param value
     *            of dimension.
     * @return true if string is part of dimension, false otherwise
     */
    public static boolean isDimensionValue(String value, int propertyName) {
        // The percentage test runs only for a non-zero, box-model propertyName, so callers passing
        // 0 get true only for '^'-prefixed, "auto" or "proportional" text.
        return isNotEmpty(value) && (value.charAt(0) == '^' || value.equalsIgnoreCase("auto") || value.equalsIgnoreCase("proportional") || isPercentage(value, propertyName));
    }

    public static boolean parseBooleanOrDefault(String value, boolean defaultValue) {
        try {
            // Boolean.parseBoolean does not throw; it gives true only for "true" in any letter
            // case, and false for anything else, including null.
            defaultValue = Boolean.parseBoolean(value);
        } catch (Exception e) {
        }
        return defaultValue;
    }

    public static String[] splitProtectingQuotes(String value, String splitString) {
        // A cached split for this value and separator is returned as is. Otherwise one is computed
        // and stored. Example with separator ",": `a, 'b, c', d` becomes "a, LITERAL1, d", splits
        // into three pieces, and returns ["a", "'b, c'", "d"].
        String[] split = CalrerenCore.getInstance().settings.getStringArray(value, splitString);
        if (split == null) {
            HashMap<String, String> functionMap = new HashMap<String, String>();
            String cleanValue = value;
            // Escaped single quotes are masked with a marker so the token pattern does not take
            // them as quote boundaries; the limit of -1 replaces every one. The marker is turned
            // back into an escaped quote at the end.
            cleanValue = StringUtils.replaceLimited(cleanValue, "\\'", "[JGO_SINGLE_QUOTE]", -1);
            String escapedValue = cleanValue;

            // The scan yields flags indexed by each function's idx. Only functions that are
            // present get an extraction pass, and each pass works on the output of the previous
            // one.
            boolean[] existMap = SpecialFunction.scanForSpecialFuncs(cleanValue);
            for (SpecialFunction specFunc : SpecialFunction.values()) {
                if (existMap[specFunc.idx]) {
                    cleanValue = StringUtils.extractFunctionCalls(cleanValue, functionMap, specFunc.mFuncFullName, specFunc.mFuncReplacement);
                }
            }
            // Literals are pulled out after function calls, so a quote inside a call stays within
            // that call's captured text.
            cleanValue = StringUtils.extractLiterals(cleanValue, functionMap);

            HashMap<String, String> replaceMap = new HashMap<String, String>();
            Set<Map.Entry<String, String>> funcRepSet = functionMap.entrySet();
            // Builds the final lookup. Each stored text has any placeholder keys it contains
            // replaced by their stored text, in a single pass over the map, for example a literal
            // that swallowed a function placeholder.
            for (Map.Entry<String, String> currentEntry : funcRepSet) {
                String key = currentEntry.getKey();
                String value1 = currentEntry.getValue();

                for (Map.Entry<String, String> nextEntry : funcRepSet) {
                    String nextKey = nextEntry.getKey();
                    String nextValue = nextEntry.getValue();
                    if (value1.contains(nextKey)) {
                        value1 = value1.replace(nextKey, nextValue);
                    }
                }
                replaceMap.put(key, value1);
            }

            // splitString is a regular expression here, and trailing empty pieces are dropped by
            // split.
            split = cleanValue.split(splitString);

            for (int i = 0; i < split.length; i++) {
                String currentValue = split[i].trim();
                // Pieces are trimmed first, so a placeholder with spaces around it still matches.
                // Only a piece that is exactly a key is restored.
                if (replaceMap.containsKey(currentValue)) {
                    currentValue = replaceMap.get(currentValue);
                    split[i] = currentValue;
                } else {
                    currentValue = currentValue.trim();
                    split[i] = currentValue;
                }
                // Restored text can also carry the marker, because it was captured after masking,
                // so the marker is replaced in every piece.
                split[i] = split[i].replace("[JGO_SINGLE_QUOTE]", "\\'");
            }

            // The array is stored under the masked text and the separator.
            CalrerenCore.getInstance().settings.putStringArray(escapedValue, splitString, split);
        }
        return split;
    }

    public static String stripThisPrefix(String value) {
        // Strips the first PREFIX_LENGTH characters only when the value starts with "this."; other
        // values, including null, come back unchanged.
        return value == null || value.length() < ExpressionConstants.PREFIX_LENGTH || !value.startsWith("this.") ? value : value.substring(ExpressionConstants.PREFIX_LENGTH);
    }

    /**
     * indicates if string is a percentage value based on convention.
     *
     * true if the property name is a box model property and the string ends with '%'
     * after at least one other character.
     */
    public static boolean isPercentage(String value, int propertyName) {
        boolean result = false;
        // A zero propertyName short-circuits before PropertyKeys is consulted.
        if (propertyName != 0 && PropertyKeys.isBoxModelProperty(propertyName) && StringUtils.isNotEmpty(value)) {
            int len = value.length();
            // a lone '%' does not count
            if (len >= 2 && value.charAt(len - 1) == '%') {
                result = true;
            }
        }
        return result;
    }

    /**
     * Drops exactly one trailing character, whatever it is, and parses the rest. "12%" gives 12
     * and "123" gives 12, while "12px" fails on "12p". Failures, null, and values shorter than two
     * characters give Integer.MIN_VALUE.
     */
    public static int parseIntWithoutSuffix(String value) {
        int ret = Integer.MIN_VALUE;
        if (StringUtils.isNotEmpty(value)) {
            int len = value.length();
            // if the length is less than 2, the substring will return an empty string
            if (len >= 2) {
                try {
                    ret = Integer.parseInt(value.substring(0, len - 1));
                } catch (NumberFormatException e) {
                }
            }
        }
        return ret;
    }

    public static String padLeadingZeros(String value, int padToLen) {
        // Null or empty input gives null. Values of nine or more characters have a padCount of
        // zero or less and come back unchanged, and "42" becomes "000000042".
        if (!isNotEmpty(value)) {
            return null;
        } else {
            StringBuilder sb = new StringBuilder();
            // always pads to nine characters, padToLen is not used
            int padCount = 9 - value.length();
            for (int i = 0; i < padCount; i++) {
                sb.append('0');
            }
            sb.append(value);
            return sb.toString();
        }
    }

    public static int parseIntOrDefault(String value, int defaultValue) {
        int result = defaultValue;
        try {
            // A null value throws NumberFormatException and is caught; "12.5" also falls back to
            // defaultValue.
            result = Integer.parseInt(value);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Uppercases ASCII lowercase letters and shrinks each run of originally lowercase letters to
     * 0.75 size, giving a small-caps look. "Hello World" becomes "HELLO WORLD" with spans [1,5)
     * and [7,11). The start and end arrays are sized to the text length, which bounds the number
     * of runs. Non-ASCII letters are left alone.
     */
    public static SpannableString toSmallCaps(String dst) {
        char[] chars = dst.toCharArray();
        int[] smallCapsStart = new int[chars.length];
        int[] smallCapsEnd = new int[chars.length];
        boolean inSmallCaps = false;
        boolean inLower = false;
        int smallCapsIdx = 0;
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] >= 'a' && chars[i] <= 'z') {
                inLower = true;
                if (!inSmallCaps) {
                    smallCapsStart[smallCapsIdx] = i;
                    inSmallCaps = true;
                }
                chars[i] = (char) ('A' + (chars[i] - 'a'));
            } else if (inLower) {
                smallCapsEnd[smallCapsIdx] = i;
                inLower = false;
                if (inSmallCaps) {
                    smallCapsIdx++;
                    inSmallCaps = false;
                }
            }
        }
        if (inSmallCaps) {
            // close a run of lowercase letters that reaches the end
            smallCapsEnd[smallCapsIdx] = chars.length;
            smallCapsIdx++;
        }
        SpannableString sss = new SpannableString(String.valueOf(chars));
        for (int i = 0; i < smallCapsIdx; i++) {
            // SPAN_EXCLUSIVE_INCLUSIVE extends a span over text inserted at its end, but not at
            // its start.
            sss.setSpan(new RelativeSizeSpan(.75f), smallCapsStart[i], smallCapsEnd[i], Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        }
        return sss;
    }

    /**
     * Accepts Java-style numeric literals: an optional leading '-', digits with an optional
     * fraction and exponent, an optional d, f or l suffix, or a hexadecimal form after "0x". For
     * example, "1.5e-3", "5.", ".5", "10L" and "-0x1F" are true, while "1e", "1e+" and "e5" are
     * false.
     */
    public static boolean isNumericLiteral(String s) {
        boolean foundExp,
            foundDot,
            foundDigit,
            lastWasSign;
        boolean result = false;
        if (isNotEmpty(s)) {
            char[] val = s.toCharArray();
            int len = val.length;
            int i = val[0] == '-' ? 1 : 0;
            // Only a lowercase 'x' selects the hex path; "0X1" takes the decimal path and fails at
            // 'X'.
            if (len <= i + 1 || val[i] != '0' || val[i + 1] != 'x') {
                int last = len - 1;
                foundExp = false;
                foundDigit = false;
                lastWasSign = false;
                foundDot = false;
                // the last character is checked below, unless a digit is still missing after an exponent
                for (; i < last || i < last + 1 && lastWasSign && !foundDigit; i++) {
                    if (val[i] >= '0' && val[i] <= '9') {
                        foundDigit = true;
                        lastWasSign = false;
                    } else if (val[i] == '.') {
                        if (foundDot || foundExp) {
                            return false;
                        } else {
                            foundDot = true;
                        }
                    } else if (val[i] == 'e' || val[i] == 'E') {
                        if (foundExp || !foundDigit) {
                            return false;
                        } else {
                            // After an exponent marker a sign may follow; lastWasSign records that
                            // a sign is allowed next.
                            lastWasSign = true;
                            foundExp = true;
                        }
                    } else if (val[i] == '+' || val[i] == '-') {
                        if (!lastWasSign) {
                            return false;
                        } else {
                            // A sign resets foundDigit so the exponent needs its own digit: "1e-5"
                            // is true and "1e-" is false.
                            foundDigit = false;
                            lastWasSign = false;
                        }
                    } else {
                        return false;
                    }
                }

                // The final character decides. A digit is accepted; 'e' is rejected; a dot is
                // accepted only once in the mantissa and after a digit; d, D, f or F need a digit
                // before them; l or L also need no exponent, so "1e5L" is false.
                if (i < val.length) {
                    if (val[i] >= '0' && val[i] <= '9') {
                        return true;
                    } else if (val[i] == 'e' || val[i] == 'E') {
                        return false;
                    } else if (val[i] == '.') {
                        return !foundDot && !foundExp && foundDigit;
                    } else if (!lastWasSign && (val[i] == 'd' || val[i] == 'D'
                        || val[i] == 'f' || val[i] == 'F')) {
                        // java-specific type suffixes
                        return foundDigit;
                    } else {
                        return (val[i] == 'l' || val[i] == 'L') && foundDigit && !foundExp;
                    }
                }
                // Reached when the loop consumed every character, as in "1e+" (false) or a lone
                // "-" (false, no digit).
                return !lastWasSign && foundDigit;
            }

            // hexadecimal literal
            i += 2;
            if (i != len) {
                for (; i < val.length; i++) {
                    if ((val[i] < '0' || val[i] > '9') && (val[i] < 'a' || val[i] > 'f')
                        && (val[i] < 'A' || val[i] > 'F')) {
                        return result;
                    }
                }
                result = true;
            }
        }
        return result;
    }

    /**
     * Returns null for empty input, for text not ending in ')', and for any funcType without a
     * case here (for example 0 or 10). Otherwise it splits the text between the short name and the
     * final ')' at commas outside quotes and parentheses. `a, "b,c", f(d, e)` gives ["a",
     * "\"b,c\"", "f(d, e)"].
     */
    public static String[] splitFunctionArgs(String statement, int funcType) {
        String[] split = null;

        //  This method takes in an entire function statement and returns the arguments.
        if (!isNotEmpty(statement) || !statement.endsWith(")")) {
            return split;
        }

        int substringStarter = 0;
        switch (funcType) {
            case 1:
                substringStarter = SpecialFunction.FUNC_COERCE.mFuncShortNameLength;
                break;
            case 2:
                substringStarter = SpecialFunction.FUNC_COUNT.mFuncShortNameLength;
                break;
            case 3:
                substringStarter = SpecialFunction.FUNC_FETCH.mFuncShortNameLength;
                break;
            case 4:
                substringStarter = SpecialFunction.FUNC_FORMAT_DATE.mFuncShortNameLength;
                break;
            case 5:
                substringStarter = SpecialFunction.FUNC_FORMAT_NUMBER.mFuncShortNameLength;
                break;
            case 6:
                substringStarter = SpecialFunction.FUNC_IS_AFTER.mFuncShortNameLength;
                break;
            case 7:
                substringStarter = SpecialFunction.FUNC_IS_BEFORE.mFuncShortNameLength;
                break;
            case 8:
                substringStarter = SpecialFunction.FUNC_IS_MEMBER_OF.mFuncShortNameLength;
                break;
            case 9:
                substringStarter = SpecialFunction.FUNC_STRING_REPLACE.mFuncShortNameLength;
                break;
            case 11:
                substringStarter = SpecialFunction.FUNC_PRETTY_DATE.mFuncShortNameLength;
                break;
        }

        if (substringStarter != 0) {
            ArrayList<String> splitter = new ArrayList<String>();
            // Strips the function's short name from the front and the closing ')' from the end.
            String noFunc = statement.substring(substringStarter, statement.length() - 1);

            boolean inQuotes = false, inSingle = false;
            int last = -1;
            int pCount = 0;
            int len = noFunc.length();
            for (int i = 0; i < len; i++) {
                char currentC = noFunc.charAt(i);
                if (currentC == '(') {
                    pCount++;
                } else if (currentC == '"') {
                    inQuotes = !inQuotes;
                } else if (currentC == '\'') {
                    inSingle = !inSingle;
                } else if (currentC == ')') {
                    pCount--;
                } else if (currentC == ',') {
                    if (!inSingle && !inQuotes && pCount == 0) {
                        splitter.add(noFunc.substring(last + 1, i).trim());
                        last = i;
                    }
                }
            }
            // A trailing piece is added only when characters remain after the last split comma, so
            // "a," gives ["a"] and an empty argument list gives an empty array.
            if (last + 1 < noFunc.length()) {
                splitter.add(noFunc.substring(last + 1).trim());
            }
            split = splitter.toArray(new String[splitter.size()]);
        }
        return split;
    }

    /**
     * True for a lone quote character, or for a token that starts and ends with the same kind of
     * quote: "'a'" is true and "'a\"" is false. The token must not be empty, and tokenPattern
     * matches never are.
     */
    public static boolean isQuotedLiteral(String token) {
        boolean result = true;
        int len = token.length();
        char start = token.charAt(0);
        if (len == 1 && (start == '"' || start == '\'')
            || (start == '\'' && token.charAt(len - 1) == '\'')
            || (start == '"' && token.charAt(len - 1) == '"')) {
            // pass
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Needs more than five characters, with an 'm' or 'M' followed by lowercase "ath.".
     * "Math.max(1,2)" is true; "math." is false because it is only five long.
     */
    public static boolean isMathFunction(String statement) {
        boolean result = false;
        if (statement.length() > 5) {
            char c0 = statement.charAt(0);
            if ((c0 == 'm' || c0 == 'M') && statement.charAt(1) == 'a'
                && statement.charAt(2) == 't' && statement.charAt(3) == 'h'
                && statement.charAt(4) == '.') {
                result = true;
            }
        }
        return result;
    }

    /**
     * Case-insensitive, so "TRUE" and "False" both count.
     */
    public static boolean isBooleanLiteral(String value) {
        return value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false");
    }

    /**
     * Uppercases the first letter at the start and after each whitespace character. Letters after
     * punctuation or digits stay as they are, and the remaining letters are never lowercased:
     * "hello-world foo" becomes "Hello-world Foo". Null or empty input gives "".
     */
    public static String capitalizeWords(String line) {
        String result = null;
        if (!isNotEmpty(line)) {
            result = "";
        } else {
            boolean capitalize = true;
            char[] array = line.toCharArray();
            for (int i = 0, n = array.length; i < n; i++) {
                if (Character.isLetter(array[i])) {
                    if (capitalize) {
                        array[i] = Character.toUpperCase(array[i]);
                    }
                    capitalize = false;
                } else {
                    if (Character.isWhitespace(array[i])) {
                        capitalize = true;
                    } else {
                        capitalize = false;
                    }
                }
            }
            result = new String(array);
        }

        return result;
    }

    /**
     * Trims, then removes every double quote anywhere in the text, so `"a"b"` becomes "ab". A
     * result of nothing but one or two single quotes becomes "", while "'x'" keeps its single
     * quotes. Null, empty and whitespace-only values come back untrimmed.
     */
    public static String unquote(String value) {
        if (isNotEmpty(value)) {
            String trimmed = value.trim();
            int len = trimmed.length();
            if (len != 0) {
                if (len == 1 && trimmed.charAt(0) == '"') {
                    return "";
                }
                String noQuotes = trimmed.replace("\"", "");
                len = noQuotes.length();
                if (len == 0) {
                    value = "";
                } else if (len == 1 && noQuotes.charAt(0) == '\'') {
                    value = "";
                } else if (len == 2 && noQuotes.charAt(0) == '\''
                        && noQuotes.charAt(1) == '\'') {
                    value = "";
                } else if (noQuotes.charAt(0) == '"'
                        && noQuotes.charAt(len - 1) == '"') {
                    value = noQuotes.substring(1, len - 1);
                }
                // then chop off leading or trailing quote mark
                else if (noQuotes.charAt(0) == '"') {
                    value = noQuotes.substring(1);
                } else if (noQuotes.charAt(len - 1) == '"') {
                    value = noQuotes.substring(0, len - 1);
                } else {
                    value = noQuotes;
                }
            }
        }
        return value;
    }

    public static String encodeSpacesAndQuotes(String value) {
        String result = value;
        // Only spaces and apostrophes are percent-encoded, so "it's a" becomes "it%27s%20a". Null
        // or empty values come back unchanged.
        if (!TextUtils.isEmpty(value)) {
            result = value.replace(" ", "%20");
            result = result.replace("'", "%27");
        }
        return result;
    }

    /**
     * is the value not null and length > 0
     *
     * @param value
     *            string to test for emptiness
     * @return whether or not string is non-null and non-empty
     */
    public static boolean isNotEmpty(String value) {
        return value != null && value.length() > 0;
    }

    public static boolean isNotMinusOne(String value) {
        // False for null, empty and exactly "-1"; " -1" with a space counts as not -1.
        return isNotEmpty(value) && !value.equals("-1");
    }
}
