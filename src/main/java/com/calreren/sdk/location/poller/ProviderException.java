/*
 * Unchecked exception that startPolling throws when a poll request names no location provider.
 */
package com.calreren.sdk.location.poller;

public final class ProviderException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ProviderException(String detailMessage) {
        super(detailMessage);
    }

    public ProviderException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
