// Stand-in for Google Play services' Maps Marker (play-services-maps 8.x), used because the Play services
// map renderer is not present under Robolectric.
package com.google.android.gms.maps.model;

public final class Marker {
    private final LatLng position;
    private final String title;
    private final String snippet;
    private final float alpha;
    private boolean infoWindowShown;

    /** Stand-in only: the map makes its markers from their options. */
    public Marker(MarkerOptions options) {
        position = options.getPosition();
        title = options.getTitle();
        snippet = options.getSnippet();
        alpha = options.getAlpha();
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public float getAlpha() {
        return alpha;
    }

    public void showInfoWindow() {
        infoWindowShown = true;
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }
}
