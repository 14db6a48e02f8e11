package br.com.alritor.tracker;

/**
 * Name of the custom MAPS_RECEIVE permission, under the br.com.alritor.tracker prefix.
 */
public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE="br.com.alritor.tracker.permission.MAPS_RECEIVE";
    }
}
