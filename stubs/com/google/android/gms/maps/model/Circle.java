// Stand-in for the Google Maps Android API used by this app: a circle on the map (not drawn by
// the stand-in's plain view); the app reads its radius in metres.
package com.google.android.gms.maps.model;

public final class Circle {
    private final CircleOptions options;

    public Circle(CircleOptions options) {
        this.options = options;
    }

    public double getRadius() {
        return options.getRadius();
    }
}
