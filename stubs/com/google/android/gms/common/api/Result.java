// Stand-in for Google Play services' com.google.android.gms.common.api.Result (the device service
// is absent here). It is a stand-in: the outcome of a PendingResult.
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
