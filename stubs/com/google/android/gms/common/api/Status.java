// Stand-in for Google Play services' com.google.android.gms.common.api.Status (the device service
// is absent here). It is a stand-in: a status code, 0 meaning success.
package com.google.android.gms.common.api;

public final class Status implements Result {

    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public boolean isSuccess() {
        return statusCode <= 0;
    }

    @Override
    public Status getStatus() {
        return this;
    }
}
