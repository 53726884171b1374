// Stand-in for the Google Play services interface of the same name (play-services-maps), which only forwards to the
// Play services program on a device; not available on this machine. A source of fixes for the map's my-location layer.
package com.google.android.gms.maps;

import android.location.Location;

public interface LocationSource {
    void activate(OnLocationChangedListener listener);

    void deactivate();

    interface OnLocationChangedListener {
        void onLocationChanged(Location location);
    }
}
