/*
 * Stand-in for Google Play services Maps, which renders with a Google key and cannot run here.
 * It keeps what the app puts on the map so that a run can read it; it draws nothing.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
