// Stand-in for Google Play services' com.google.android.gms.common.GoogleApiAvailability (the
// device service is absent here). It is a stand-in: the services always answer as available.
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /** Missing (1), out of date (2) and disabled (3) services are the ones a user can resolve. */
    public boolean isUserResolvableError(int errorCode) {
        return errorCode == 1 || errorCode == 2 || errorCode == 3;
    }
}
