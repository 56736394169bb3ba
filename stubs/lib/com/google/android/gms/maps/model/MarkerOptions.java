// Stand-in for Google Play services' Maps MarkerOptions (play-services-maps 8.x), used because the Play
// services map renderer is not present under Robolectric.
package com.google.android.gms.maps.model;

/**
 * Keeps only the position, title, snippet, alpha and icon, whereas the Play services class also
 * has anchor, rotation, draggable, flat and visible settings.
 */
public final class MarkerOptions {
    private LatLng position;
    private String title;
    private String snippet;
    private float alpha = 1.0f;
    private BitmapDescriptor icon;

    public MarkerOptions position(LatLng latlng) {
        this.position = latlng;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        this.snippet = snippet;
        return this;
    }

    public MarkerOptions alpha(float alpha) {
        this.alpha = alpha;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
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

    public BitmapDescriptor getIcon() {
        return icon;
    }
}
