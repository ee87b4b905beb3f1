/*
 * Holds the length of the "this." prefix, which is five.
 */
package com.calreren.sdk.expression;

public final class ExpressionConstants {
    public static final int PREFIX_LENGTH = "this.".length();
}
