// Stand-in for the Google Maps Android API used by this app: the centre, radius (metres) and
// stroke colour of a circle to add, set fluently.
package com.google.android.gms.maps.model;

public final class CircleOptions {
    private LatLng center;
    private double radius;

    public CircleOptions center(LatLng center) {
        this.center = center;
        return this;
    }

    public CircleOptions radius(double radius) {
        this.radius = radius;
        return this;
    }

    // The plain view draws no circles, so the colour is not kept.
    public CircleOptions strokeColor(int color) {
        return this;
    }

    public LatLng getCenter() {
        return center;
    }

    public double getRadius() {
        return radius;
    }
}
