// Stand-in for Google Play services' Maps CameraUpdateFactory (play-services-maps 8.x), used because the
// Play services map renderer is not present under Robolectric.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLng(LatLng latLng) {
        return new CameraUpdate(latLng, Float.NaN);
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(latLng, zoom);
    }

    public static CameraUpdate zoomTo(float zoom) {
        return new CameraUpdate(null, zoom);
    }
}
