// Stand-in for Google Play services' Geofence (play-services-location 8.x), used because the Play
// services app is not present under Robolectric. LocationServices checks each fix against the fences.
package com.google.android.gms.location;

import android.os.SystemClock;

public interface Geofence {
    int GEOFENCE_TRANSITION_ENTER = 1;
    int GEOFENCE_TRANSITION_EXIT = 2;
    int GEOFENCE_TRANSITION_DWELL = 4;
    long NEVER_EXPIRE = -1L;

    String getRequestId();

    final class Builder {
        private String requestId;
        private double latitude;
        private double longitude;
        private float radius;
        private long expiration = NEVER_EXPIRE;
        private int transitionTypes;
        private int loiteringDelay = -1;
        private int notificationResponsiveness;

        public Builder setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            return this;
        }

        public Builder setExpirationDuration(long durationMillis) {
            this.expiration = durationMillis;
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            this.transitionTypes = transitionTypes;
            return this;
        }

        public Builder setLoiteringDelay(int loiteringDelayMs) {
            this.loiteringDelay = loiteringDelayMs;
            return this;
        }

        public Builder setNotificationResponsiveness(int notificationResponsivenessMs) {
            this.notificationResponsiveness = notificationResponsivenessMs;
            return this;
        }

        public Geofence build() {
            if (requestId == null) {
                throw new IllegalArgumentException("Request ID not set.");
            }
            // The loitering delay and notification responsiveness set above are dropped here, and
            // only a missing request ID throws; the real builder also throws when the transition
            // types, region or expiration are unset.
            return new ParcelableGeofence(requestId, latitude, longitude, radius,
                    expiration < 0 ? -1L : SystemClock.elapsedRealtime() + expiration, transitionTypes);
        }
    }
}
