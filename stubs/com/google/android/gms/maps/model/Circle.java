/*
 * Stand-in for Google Play services Maps, which renders with a Google key and cannot run here.
 * It keeps what the app puts on the map so that a run can read it; it draws nothing.
 */
package com.google.android.gms.maps.model;

public final class Circle {

    private final int fillColor;
    private final LatLng center;

    public Circle(CircleOptions options) {
        fillColor = options.fillColor;
        center = options.center;
    }

    /**
     * Ignores the radius, unlike Play services, which resizes the circle.
     */
    public void setRadius(double radius) {
    }

    public int getFillColor() {
        return fillColor;
    }

    public LatLng getCenter() {
        return center;
    }
}
