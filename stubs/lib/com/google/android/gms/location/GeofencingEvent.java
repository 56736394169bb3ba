// Stand-in for Google Play services' GeofencingEvent (play-services-location 8.x), used because the Play
// services app is not present under Robolectric. It reads back the extras LocationServices puts on the
// fence's PendingIntent.
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

public class GeofencingEvent {
    static final String EXTRA_ERROR_CODE = "gms_error_code";
    static final String EXTRA_TRANSITION = "com.google.android.location.intent.extra.transition";
    static final String EXTRA_GEOFENCE_LIST = "com.google.android.location.intent.extra.geofence_list";
    static final String EXTRA_TRIGGERING_LOCATION = "com.google.android.location.intent.extra.triggering_location";

    private final int errorCode;
    private final int transition;
    private final List<Geofence> triggeringGeofences;
    private final Location triggeringLocation;

    private GeofencingEvent(int errorCode, int transition, List<Geofence> triggeringGeofences, Location triggeringLocation) {
        this.errorCode = errorCode;
        this.transition = transition;
        this.triggeringGeofences = triggeringGeofences;
        this.triggeringLocation = triggeringLocation;
    }

    public static GeofencingEvent fromIntent(Intent intent) {
        if (intent == null) {
            return null;
        }
        List<Geofence> fences = null;
        ArrayList<String> ids = intent.getStringArrayListExtra(EXTRA_GEOFENCE_LIST);
        if (ids != null) {
            fences = new ArrayList<>();
            for (String id : ids) {
                // Each fence is rebuilt from its request ID alone, so its region and transition
                // types read as zero, while the real event unparcels the whole fence.
                fences.add(new Geofence.Builder().setRequestId(id).build());
            }
        }
        return new GeofencingEvent(intent.getIntExtra(EXTRA_ERROR_CODE, -1), intent.getIntExtra(EXTRA_TRANSITION, -1),
                fences, (Location) intent.getParcelableExtra(EXTRA_TRIGGERING_LOCATION));
    }

    public boolean hasError() {
        return errorCode != -1;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getGeofenceTransition() {
        return transition;
    }

    public List<Geofence> getTriggeringGeofences() {
        return triggeringGeofences;
    }

    public Location getTriggeringLocation() {
        return triggeringLocation;
    }
}
