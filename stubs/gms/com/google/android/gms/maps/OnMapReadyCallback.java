// Stand-in for the Google Play services interface of the same name (play-services-maps), which only forwards to the
// Play services program on a device; not available on this machine.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
