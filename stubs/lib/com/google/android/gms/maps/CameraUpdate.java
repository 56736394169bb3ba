// Stand-in for Google Play services' Maps CameraUpdate (play-services-maps 8.x), used because the Play
// services map renderer is not present under Robolectric. A null target or a NaN zoom keeps the current one.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
