// Stand-in for Google Play services' Maps CameraPosition (play-services-maps 8.x), used because the Play
// services map renderer is not present under Robolectric.
package com.google.android.gms.maps.model;

public final class CameraPosition {
    public final LatLng target;
    public final float zoom;
    public final float tilt;
    public final float bearing;

    public CameraPosition(LatLng target, float zoom, float tilt, float bearing) {
        this.target = target;
        this.zoom = zoom;
        this.tilt = tilt;
        this.bearing = bearing;
    }

    public static CameraPosition fromLatLngZoom(LatLng target, float zoom) {
        return new CameraPosition(target, zoom, 0f, 0f);
    }
}
