/*
 * Stand-in for Google Play services Maps, which renders with a Google key and cannot run here.
 * It keeps what the app puts on the map so that a run can read it; it draws nothing.
 */
package com.google.android.gms.maps.model;

public final class MarkerOptions {

    private int icon;
    private LatLng position;

    public MarkerOptions icon(int resourceId) {
        icon = resourceId;
        return this;
    }

    /**
     * Anchor and flat are ignored here, unlike Play services, which keeps them.
     */
    public MarkerOptions anchor(float u, float v) {
        return this;
    }

    public MarkerOptions flat(boolean flat) {
        return this;
    }

    public MarkerOptions position(LatLng latLng) {
        position = latLng;
        return this;
    }

    public int getIcon() {
        return icon;
    }

    public LatLng getPosition() {
        return position;
    }
}
