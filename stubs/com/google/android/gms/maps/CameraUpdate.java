/*
 * Stand-in for Google Play services Maps, which renders with a Google key and cannot run here.
 * It keeps what the app puts on the map so that a run can read it; it draws nothing.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

    /** null where the update keeps the camera's target. */
    final LatLng target;
    /** NaN where the update keeps the camera's zoom. */
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
