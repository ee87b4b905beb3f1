// Stand-in for Google Play services' com.google.android.gms.common.api.ResultCallback (the device
// service is absent here). It is a stand-in: receives the outcome of a PendingResult.
package com.google.android.gms.common.api;

public interface ResultCallback<R extends Result> {
    void onResult(R result);
}
