// Stand-in for the Google Maps Android API used by this app: a circle to add, set fluently. The
// plain view draws no circles, so only the radius (metres), which the app reads back, is kept.
package com.google.android.gms.maps.model;

public final class CircleOptions {
    private double radius;

    public CircleOptions center(LatLng center) {
        return this;
    }

    public CircleOptions radius(double radius) {
        this.radius = radius;
        return this;
    }

    public CircleOptions strokeColor(int color) {
        return this;
    }

    double getRadius() {
        return radius;
    }
}
