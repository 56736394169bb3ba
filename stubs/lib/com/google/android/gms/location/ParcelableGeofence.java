// Stand-in for Google Play services' internal geofence (play-services-location 8.x), used because the
// Play services app is not present under Robolectric. Geofence.Builder makes it; LocationServices keeps it.
package com.google.android.gms.location;

import android.app.PendingIntent;

/** A fence as LocationServices keeps it: its region, its PendingIntent and whether the last fix was inside. */
final class ParcelableGeofence implements Geofence {
    final String requestId;
    final double latitude;
    final double longitude;
    final float radius;
    final long expirationTime;
    final int transitionTypes;
    PendingIntent pendingIntent;
    Boolean inside;

    ParcelableGeofence(String requestId, double latitude, double longitude, float radius, long expirationTime, int transitionTypes) {
        this.requestId = requestId;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.expirationTime = expirationTime;
        this.transitionTypes = transitionTypes;
    }

    @Override
    public String getRequestId() {
        return requestId;
    }
}
