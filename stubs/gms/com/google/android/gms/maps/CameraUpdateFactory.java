// Stand-in for the Google Play services class of the same name (play-services-maps); the real factory needs the
// Play services program on a device, which this machine lacks. The map clamps the zoom these produce.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate zoomTo(float zoom) {
        return new CameraUpdate((c, w, h, d) -> new CameraPosition(c.target, zoom, c.tilt, c.bearing));
    }

    public static CameraUpdate newLatLng(LatLng latLng) {
        return new CameraUpdate((c, w, h, d) -> new CameraPosition(latLng, c.zoom, c.tilt, c.bearing));
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate((c, w, h, d) -> new CameraPosition(latLng, zoom, c.tilt, c.bearing));
    }

    public static CameraUpdate newCameraPosition(CameraPosition cameraPosition) {
        return new CameraUpdate((c, w, h, d) -> cameraPosition);
    }

    /**
     * Centres the bounds, north up and flat, at the greatest zoom that fits them in the map view less padding
     * pixels on each side.
     */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        // Before layout w and h are 0, so fit is zero or negative and the zoom minus infinity or
        // NaN, which moveCamera turns into the minimum zoom; Play services throws
        // IllegalStateException there.
        return new CameraUpdate((c, w, h, d) -> {
            double spanX = ((bounds.northeast.longitude - bounds.southwest.longitude) % 360.0 + 360.0) % 360.0 / 360.0;
            double spanY = Projection.mercatorY(bounds.southwest.latitude) - Projection.mercatorY(bounds.northeast.latitude);
            double fit = Math.min((w - 2.0 * padding) / (Projection.worldSize(0, d) * spanX),
                    (h - 2.0 * padding) / (Projection.worldSize(0, d) * spanY));
            return new CameraPosition(bounds.getCenter(), (float) (Math.log(fit) / Math.log(2)), 0, 0);
        });
    }
}
