// Stand-in for Google Play services' com.google.android.gms.common.api.Status (the device service
// is absent here). It is a plain stand-in: the result a geofencing call hands to its callback,
// which reads nothing from it.
package com.google.android.gms.common.api;

public final class Status implements Result {

    /**
     * The code is dropped here, and there is no isSuccess or getStatusCode as in the library.
     */
    public Status(int statusCode) {
    }

    @Override
    public Status getStatus() {
        return this;
    }
}
