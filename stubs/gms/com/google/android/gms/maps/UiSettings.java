// Stand-in for the Google Play services class of the same name (play-services-maps), which only forwards to the
// Play services program on a device; not available on this machine. The map's on-screen controls.
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean zoomControlsEnabled = true;

    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) {
        // Only stores the flag; this stub draws and hides no controls.
        zoomControlsEnabled = enabled;
    }

    public boolean isZoomControlsEnabled() {
        return zoomControlsEnabled;
    }
}
