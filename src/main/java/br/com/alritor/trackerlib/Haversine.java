/*
 * Returns the great-circle distance in meters between two Android Location fixes with the
 * haversine formula on a sphere of fixed radius; altitude plays no part.
 */
package br.com.alritor.trackerlib;

import android.location.Location;

/**
 * Great-circle distance between two positions.
 */
public class Haversine {

    private static final double EARTH_RADIUS_METERS = 6371000d;

    public static double distanceBetweenInMeters(Location from, Location to) {
        double dLat = Math.toRadians(to.getLatitude() - from.getLatitude());
        double dLng = Math.toRadians(to.getLongitude() - from.getLongitude());
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(from.getLatitude())) * Math.cos(Math.toRadians(to.getLatitude()))
                * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        // atan2 of sqrt(a) and sqrt(1 - a) gives half the central angle, so doubling it and
        // scaling by the radius yields meters; equal points give a = 0 and 0 m.
        return EARTH_RADIUS_METERS * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
