// Stand-in for Google Play services' com.google.android.gms.location.LocationServices (the device
// service is absent here). It is a stand-in: the location API and its geofencing part.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public final class LocationServices {

    public static final Api API = new Api("LocationServices.API");

    public static final GeofencingApi GeofencingApi = new GeofencingApi();

    private LocationServices() {
    }
}
