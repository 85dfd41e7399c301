/*
 * Stand-in for Google Play services Maps, which renders with a Google key and cannot run here.
 * It keeps what the app puts on the map so that a run can read it; it draws nothing.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    /** The icon is known by its drawable's resource id. */
    public static int fromResource(int resourceId) {
        // Gives an int here, unlike Play services' BitmapDescriptor.
        return resourceId;
    }
}
