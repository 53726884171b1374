// Stand-in for the Google Play services class of the same name (play-services-maps), which only forwards to the
// Play services program on a device; not available on this machine. The part of the earth the map shows.
package com.google.android.gms.maps.model;

public final class VisibleRegion {
    /**
     * Holds only the bounds, without the four corner points.
     */
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
