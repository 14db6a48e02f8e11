// Stand-in for the Google Maps Android API used by this app: a marker image (the plain view shows
// no images, so none is kept).
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    BitmapDescriptor() {
    }
}
