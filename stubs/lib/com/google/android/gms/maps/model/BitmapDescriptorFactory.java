// Stand-in for Google Play services' Maps BitmapDescriptorFactory (play-services-maps 8.x), used because
// the Play services map renderer is not present under Robolectric.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
