// Stand-in for Google Play services' Maps Circle (play-services-maps 8.x), used because the Play services
// map renderer is not present under Robolectric.
package com.google.android.gms.maps.model;

public final class Circle {
    private final CircleOptions options;

    /** Stand-in only: the map makes its circles from their options. */
    public Circle(CircleOptions options) {
        this.options = options;
    }

    public LatLng getCenter() {
        return options.getCenter();
    }

    public double getRadius() {
        return options.getRadius();
    }

    public int getStrokeColor() {
        return options.getStrokeColor();
    }

    public int getFillColor() {
        return options.getFillColor();
    }

    public float getStrokeWidth() {
        return options.getStrokeWidth();
    }
}
