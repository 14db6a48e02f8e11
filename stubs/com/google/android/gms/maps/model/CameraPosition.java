// Stand-in for the Google Maps Android API used by this app: where the map's camera points
// (target and zoom), as set by GoogleMap.animateCamera.
package com.google.android.gms.maps.model;

public final class CameraPosition {
    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
