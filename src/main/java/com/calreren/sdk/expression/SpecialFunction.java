/*
 * Lists the named functions that expressions may call, each with its full call text including the
 * "this." prefix and an upper-case replacement label. The constructor derives the short name by
 * dropping the prefix length from ExpressionConstants, so "this.coerce(" becomes "coerce(" of
 * length 7. It also stores the ordinal as idx. scanForSpecialFuncs uses these short names to
 * report which functions appear in a string.
 */
package com.calreren.sdk.expression;

public enum SpecialFunction {
    FUNC_COERCE("this.coerce(", "COERCE"),
    FUNC_COUNT("this.count(", "COUNT"),
    FUNC_FETCH("this.fetch(", "FETCH"),
    FUNC_FORMAT_DATE("this.formatDate(", "FORMAT_DATE"),
    FUNC_PRETTY_DATE("this.prettyDate(", "PRETTY_DATE"),
    FUNC_FORMAT_NUMBER("this.formatNumber(", "FORMAT_NUMBER"),
    FUNC_IS_AFTER("this.isAfter(", "IS_AFTER"),
    FUNC_IS_BEFORE("this.isBefore(", "IS_BEFORE"),
    FUNC_IS_MEMBER_OF("this.isMemberOf(", "IS_MEMBER_OF"),
    FUNC_STRING_REPLACE("this.replace(", "STRING_REPLACE"),
    ;

    public int idx;
    public String mFuncFullName;
    public int mFuncFullNameLength;
    public String mFuncShortName;
    public int mFuncShortNameLength;
    public String mFuncReplacement;

    static {
        SpecialFunction.class.getSimpleName();
    }

    /**
     * values() returns a new array on each call, so one copy is cached for scanning.
     */
    private static final SpecialFunction[] VALUES = SpecialFunction.values();

    SpecialFunction(String funcFullName, String funcReplacement) {
        idx = this.ordinal();
        mFuncFullName = funcFullName;
        mFuncFullNameLength = funcFullName.length();
        mFuncShortName = funcFullName.substring(ExpressionConstants.PREFIX_LENGTH);
        mFuncShortNameLength = mFuncShortName.length();
        mFuncReplacement = funcReplacement;
    }

    /**
     * Returns one flag per constant, indexed by ordinal. The match is a plain substring test on
     * the name with its opening parenthesis, so "coerce(" is found with or without the prefix.
     */
    public static boolean[] scanForSpecialFuncs(String s) {
        boolean[] scanFlags = new boolean[VALUES.length];
        for (SpecialFunction sf : VALUES) {
            scanFlags[sf.idx] = s.contains(sf.mFuncShortName);
        }

        return scanFlags;
    }
}
