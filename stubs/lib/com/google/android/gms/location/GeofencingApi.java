// Stand-in for Google Play services' GeofencingApi (play-services-location 8.x), used because the Play
// services app is not present under Robolectric.
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.List;

public interface GeofencingApi {
    PendingResult<Status> addGeofences(GoogleApiClient client, List<Geofence> geofences, PendingIntent pendingIntent);

    PendingResult<Status> removeGeofences(GoogleApiClient client, PendingIntent pendingIntent);

    PendingResult<Status> removeGeofences(GoogleApiClient client, List<String> geofenceRequestIds);
}
