// Stand-in for the Google Maps Android API used by this app: a marker on the map. GoogleMap
// creates it, and showInfoWindow shows the map's info window adapter view for it.
package com.google.android.gms.maps.model;

public abstract class Marker {
    private final MarkerOptions options;

    protected Marker(MarkerOptions options) {
        this.options = options;
    }

    public String getTitle() {
        return options.getTitle();
    }

    public abstract void showInfoWindow();
}
