// Stand-in for Google Play services' Maps OnMapReadyCallback (play-services-maps 8.x), used because the
// Play services map renderer is not present under Robolectric.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
