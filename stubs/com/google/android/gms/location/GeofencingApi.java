// Stand-in for Google Play services' com.google.android.gms.location.GeofencingApi (the device
// service is absent here). It is a stand-in: added geofences are kept per PendingIntent (a request
// id replaces an earlier one with the same id) until they are removed; no transitions are detected.
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class GeofencingApi {

    private final Map<PendingIntent, List<Geofence>> registered = new LinkedHashMap<>();

    GeofencingApi() {
    }

    public synchronized PendingResult<Status> addGeofences(GoogleApiClient client, GeofencingRequest request,
            PendingIntent pendingIntent) {
        checkConnected(client);
        // No cap on count here, unlike Play services, which refuses more than 100 active geofences
        // per app.
        if (pendingIntent == null) {
            throw new IllegalArgumentException("PendingIntent can not be null.");
        }
        for (Geofence geofence : request.getGeofences()) {
            removeRequestId(geofence.getRequestId());
        }
        List<Geofence> list = registered.get(pendingIntent);
        if (list == null) {
            list = new ArrayList<>();
            registered.put(pendingIntent, list);
        }
        list.addAll(request.getGeofences());
        // Always answers status code 0 at once, whereas Play services can fail, for instance with
        // GEOFENCE_NOT_AVAILABLE when location is off.
        return new PendingResult<>(new Status(0));
    }

    public synchronized PendingResult<Status> removeGeofences(GoogleApiClient client, PendingIntent pendingIntent) {
        checkConnected(client);
        registered.remove(pendingIntent);
        return new PendingResult<>(new Status(0));
    }

    /** The geofences kept for a PendingIntent (empty when none), for the host that plays the device. */
    public synchronized List<Geofence> getGeofences(PendingIntent pendingIntent) {
        List<Geofence> list = registered.get(pendingIntent);
        return list == null ? new ArrayList<Geofence>() : new ArrayList<>(list);
    }

    private void removeRequestId(String requestId) {
        for (List<Geofence> list : registered.values()) {
            for (Iterator<Geofence> it = list.iterator(); it.hasNext(); ) {
                if (it.next().getRequestId().equals(requestId)) {
                    it.remove();
                }
            }
        }
    }

    private static void checkConnected(GoogleApiClient client) {
        if (client == null || !client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
    }
}
