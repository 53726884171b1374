// Stand-in for the Google Play services interface of the same name (play-services-location), not available on this
// machine. Receives fused location fixes; nothing here sends any (the project asks Android's LocationManager).
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
