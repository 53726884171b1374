// Stand-in for the Google Play services class of the same name (play-services-location), not available on this
// machine. The project only names the API to connect a GoogleApiClient to; its locations come from Android's
// LocationManager.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

/**
 * Only API is here; Play services also offers FusedLocationApi.
 */
public final class LocationServices {
    public static final Api API = new Api();

    private LocationServices() {
    }
}
