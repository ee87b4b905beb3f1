// Stand-in for Google Play services' com.google.android.gms.common.ConnectionResult (the device
// service is absent here). It is a stand-in: only the members the SDK uses.
package com.google.android.gms.common;

public final class ConnectionResult {

    public static final int SUCCESS = 0;

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
