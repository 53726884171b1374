// Stand-in for the Google Play services class of the same name (play-services-maps), which only forwards to the
// Play services program on a device; not available on this machine. Works out what the map view shows from the
// camera and the view's size with the Web Mercator projection the maps use (a world 256 dp wide at zoom 0, doubling
// with each zoom level). Bearing and tilt are left out: the region is that of a flat, north-up camera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Offers only getVisibleRegion; Play services' Projection also converts between screen points and
 * LatLng.
 */
public final class Projection {
    private final CameraPosition camera;
    private final int width;
    private final int height;
    private final float density;

    Projection(CameraPosition camera, int width, int height, float density) {
        this.camera = camera;
        this.width = width;
        this.height = height;
        this.density = density;
    }

    public VisibleRegion getVisibleRegion() {
        double world = worldSize(camera.zoom, density);
        double x = (camera.target.longitude + 180.0) / 360.0;
        double y = mercatorY(camera.target.latitude);
        double halfW = width / 2.0 / world;
        double halfH = height / 2.0 / world;
        double west = halfW >= 0.5 ? -180.0 : (x - halfW) * 360.0 - 180.0;
        double east = halfW >= 0.5 ? Math.nextDown(180.0) : (x + halfW) * 360.0 - 180.0;
        return new VisibleRegion(new LatLngBounds(new LatLng(latitude(y + halfH), west), new LatLng(latitude(y - halfH), east)));
    }

    /** The width of the whole world in pixels at this zoom. */
    static double worldSize(float zoom, float density) {
        return 256.0 * density * Math.pow(2.0, zoom);
    }

    /** Distance from the north edge of the world map, 0 to 1. */
    static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return Math.max(0.0, Math.min(1.0, 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)));
    }

    private static double latitude(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * Math.max(0.0, Math.min(1.0, y))))));
    }
}
