/*
 * Stand-in for Google Play services Maps, which renders with a Google key and cannot run here.
 * It keeps what the app puts on the map so that a run can read it; it draws nothing.
 */
package com.google.android.gms.maps.model;

public final class CircleOptions {

    int fillColor;
    LatLng center;

    public CircleOptions fillColor(int color) {
        fillColor = color;
        return this;
    }

    /**
     * Stroke color and width are ignored here, unlike in Play services.
     */
    public CircleOptions strokeColor(int color) {
        return this;
    }

    public CircleOptions strokeWidth(float width) {
        return this;
    }

    public CircleOptions center(LatLng latLng) {
        center = latLng;
        return this;
    }
}
