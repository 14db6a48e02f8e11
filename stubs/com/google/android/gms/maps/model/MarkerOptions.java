// Stand-in for the Google Maps Android API used by this app: a marker to add, set fluently. The
// plain view shows a marker as its title, so only the title is kept.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    private String title;

    public MarkerOptions position(LatLng position) {
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        return this;
    }

    String getTitle() {
        return title;
    }
}
