// Stand-in for the Google Play services class of the same name (play-services-basement). The real check looks for the
// Play services program on the device (and throws under Robolectric); the stand-ins here play that program's part,
// so they are always available.
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {
    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        // Always SUCCESS here; Play services checks the device first.
        return ConnectionResult.SUCCESS;
    }
}
