// Stand-in for the Google Maps Android API used by this app: a camera move that
// GoogleMap.animateCamera applies at once (the plain view has no zoom, so only the target is kept).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    final LatLng target;

    CameraUpdate(LatLng target) {
        this.target = target;
    }
}
