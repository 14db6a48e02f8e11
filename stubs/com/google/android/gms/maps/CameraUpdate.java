// Stand-in for the Google Maps Android API used by this app: a camera move (target and zoom)
// that GoogleMap.animateCamera applies at once.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
