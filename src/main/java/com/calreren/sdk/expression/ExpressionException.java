/*
 * Checked exception for expression errors that carries an optional message and cause. It extends
 * Throwable directly rather than Exception or RuntimeException, so callers must declare or catch
 * it.
 */
package com.calreren.sdk.expression;

public final class ExpressionException extends Throwable {

    private static final long serialVersionUID = 6896281612416401532L;

    public ExpressionException() {
    }

    public ExpressionException(final String detailMessage) {
        super(detailMessage);
    }

    public ExpressionException(final String detailMessage, final Throwable throwable) {
        super(detailMessage, throwable);
    }

    public ExpressionException(final Throwable throwable) {
        super(throwable);
    }
}
